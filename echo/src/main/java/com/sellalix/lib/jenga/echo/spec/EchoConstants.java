/*
 * Holds the header name, media types and HTML index template shared by the echo server and its
 * system handler; the private constructor keeps it from being instantiated.
 */
package com.sellalix.lib.jenga.echo.spec;

public class EchoConstants {

    private EchoConstants() {
    }

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Default contentType of RequestOutcome, so every outcome that does not set one is sent with
     * this value.
     */
    public static final String MEDIA_TYPE_JSON = "Application/json";
    public static final String MEDIA_TYPE_TEXT_PLAIN = "text/plain";
    public static final String MEDIA_TYPE_TEXT_HTML = "text/html";
    /**
     * The template passes through two formatters: String.format here turns %n into the platform
     * line separator and %% into %, then MessageFormat in SystemHandler replaces {0} to {5} with
     * the six SystemPath paths and unquotes '{' and '}'. For example, "width:50%%;'}'" ends up as
     * "width:50%;}" in the page. Any apostrophe added to the text must be doubled for
     * MessageFormat.
     */
    public static final String SYSTEM_HTML_TEMPLATE = String.format(
            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"%n" +
                    "        \"http://www.w3.org/TR/html4/loose.dtd\">%n" +
                    "<html>%n" +
                    "<head>%n" +
                    "  <title>System endpoint list</title>%n" +
                    "  <style>%n" +
                    "    .content'{'margin:auto; text-align:center; width:50%%;'}'%n" +
                    "    ul'{'list-style:inside;'}'%n" +
                    "    li'{'margin:0 0 5px 0;'}'%n" +
                    "    a:visited '{' color:blue; '}'%n" +
                    "    a:link '{' text-decoration: none; font-size: large; '}'%n" +
                    "  </style>%n" +
                    "</head>%n" +
                    "<body class=\"content\">%n" +
                    "  <h1>System endpoint list</h1><hr>%n" +
                    "  <ul style=\"list-style-type:none\">%n" +
                    "    <li><a href=\"{0}\">Ping</a></li>%n" +
                    "    <li><a href=\"{1}\">Info</a></li>%n" +
                    "    <li><a href=\"{2}\">Health</a></li>%n" +
                    "    <li><a href=\"{3}\">Runtime</a></li>%n" +
                    "    <li><a href=\"{4}\">Thread dump</a></li>%n" +
                    "    <li><a href=\"{5}\">Prometheus</a></li>%n" +
                    "  </ul>%n" +
                    "<hr>" +
                    "</body>%n" +
                    "</html>"
    );

}
