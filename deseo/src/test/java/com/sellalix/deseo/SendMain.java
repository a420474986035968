package com.sellalix.deseo;

import com.sellalix.deseo.syslog.Syslog;

/** Sends one message by URI and closes, as a user's program does: {@code SendMain <uri> <message>}. */
public class SendMain {
    public static void main(String[] args) throws Exception {
        try (Syslog syslog = new Syslog(args[0])) {
            syslog.send(args[1]);
        }
    }
}
