package com.netease.mobile.link.net.model;

/**
 * The account after a bind: its phone, and bindStatus 1 when it has one.
 */
public class BindResult {
    public String mobile;
    public int bindStatus;
}
