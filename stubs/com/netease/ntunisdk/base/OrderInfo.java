package com.netease.ntunisdk.base;

/**
 * Stand-in for UniSDK (outside code): an order handed to a plugin's checkOrder. The plugins here
 * take no payments, so it carries nothing.
 */
public class OrderInfo {
}
