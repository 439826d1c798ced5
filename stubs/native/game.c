/*
 * Stand-in for the native engine library "Game" (libGame.so), which is a whole engine and is not
 * rebuilt here. It implements the Java natives so the project's code runs: each call is written,
 * with its arguments, as one line to the file named by GAME_STUB_LOG (nothing is written when it
 * is unset), and each returns a plain value. Dump's project id, app key, engine version and upload
 * URL come from the GAME_PROJECT_ID, GAME_APP_KEY, GAME_ENGINE_VERSION and GAME_UPLOAD_URL
 * environment variables, empty when unset.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void engine_log(const char *fmt, ...) {
    const char *path = getenv("GAME_STUB_LOG");
    if (path == NULL || path[0] == '\0') {
        return;
    }
    FILE *out = fopen(path, "a");
    if (out == NULL) {
        return;
    }
    va_list args;
    va_start(args, fmt);
    vfprintf(out, fmt, args);
    va_end(args);
    fputc('\n', out);
    fclose(out);
}
