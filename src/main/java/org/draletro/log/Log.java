/*
 * Static helpers that print a message line or a Throwable's stack trace.
 */
package org.draletro.log;

/**
 * 简单日志：消息写到标准输出，错误写到标准错误。
 */
public final class Log {

    public static void msg(String msg) {
        System.out.println(msg);
    }

    public static void err(Throwable e) {
        e.printStackTrace();
    }
}
