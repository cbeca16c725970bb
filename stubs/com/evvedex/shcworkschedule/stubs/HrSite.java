/*
 * Stand-in for the employer's HR site: a small HTTP server on 127.0.0.1 that does the site's work for the
 * three posts that AutoWorkScheduleUpdate makes (logon, schedule form, schedule table). Its accounts and
 * their shifts come from a data file (stubs/hr-site.txt); every page is built from the request and that data.
 */
package com.evvedex.shcworkschedule.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class HrSite {
    /** Enterprise id to password, in the data file's order. */
    public final Map<String, String> accounts = new LinkedHashMap<>();
    private final Map<String, TreeMap<LocalDate, String>> shifts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();
    private final HttpServer server;

    public HrSite(Path dataFile) throws IOException {
        String account = null;
        for (String line : Files.readAllLines(dataFile)) {
            String[] fields = line.trim().split(" ", 3);
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            } else if (fields[0].equals("account")) {
                account = fields[1];
                accounts.put(account, fields[2]);
                shifts.put(account, new TreeMap<>());
            } else {
                shifts.get(account).put(LocalDate.parse(fields[0]), fields[1] + " " + fields[2]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/aos/ldapLogon.do", exchange -> reply(exchange, logon(form(exchange))));
        server.createContext("/aos/myschedule.do", exchange -> reply(exchange, scheduleForm(form(exchange))));
        server.createContext("/MPIS/servlet/MyScheduleRequestServlet", exchange -> reply(exchange, schedule(form(exchange))));
        server.start();
    }

    /** The value for the app's "server" preference. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String logon(Map<String, String> form) {
        String id = form.get("enterpriseID");
        String password = form.get("password");
        if (!"logon".equals(form.get("act")) || password == null || !password.equals(accounts.get(id))) {
            return page("Enterprise Logon", "<p>The enterprise ID or password is not correct.</p>");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        return page("Platform Page", "<form method=\"POST\" action=\"myschedule.do\" name=\"schedForm\" id=\"schedForm\" target=\"_blank\">\n"
                + "<input type=\"hidden\" name=\"x\" id=\"x\" value=\"" + token + "\">\n"
                + "<input type=\"submit\" class=\"button\" value=\"My Schedule\">\n</form>");
    }

    private String scheduleForm(Map<String, String> form) {
        String id = tokens.get(form.get("x"));
        if (id == null || !"Read".equals(form.get("act"))) {
            return page("My Schedule", "<p>Your session has ended. Please sign in again.</p>");
        }
        String key = UUID.randomUUID().toString();
        keys.put(key, id);
        return page("My Schedule", "<form method=\"POST\" action=\"/MPIS/servlet/MyScheduleRequestServlet\">\n"
                + "<input type=\"hidden\" name=\"mpitowfmkey\" value=\"" + key + "\">\n</form>");
    }

    /** Three week rows, counted among all rows at 1, 6 and 11; the rows between hold one cell each. */
    private String schedule(Map<String, String> form) {
        String id = keys.get(form.get("mpitowfmkey"));
        if (id == null) {
            return page("My Schedule", "<p>No schedule was found.</p>");
        }
        TreeMap<LocalDate, String> days = shifts.get(id);
        LocalDate first = days.isEmpty() ? LocalDate.now() : days.firstKey();
        StringBuilder table = new StringBuilder("<table>\n<tr><th colspan=\"23\">Schedule of " + id + "</th></tr>\n");
        for (int week = 0; week < 3; week++) {
            if (week > 0) {
                table.append("<tr><td></td></tr>\n".repeat(4));
            }
            table.append("<tr><td>Week ").append(week + 1).append("</td>").append("<td></td>".repeat(8));
            for (int day = 0; day < 7; day++) {
                table.append("<td>").append(first.plusDays(week * 7 + day)).append("</td>");
            }
            for (int day = 0; day < 7; day++) {
                LocalDate date = first.plusDays(week * 7 + day);
                String shift = days.get(date);
                table.append(shift == null ? "<td><span>OFF</span></td>"
                        : "<td><span><b>" + date.getDayOfWeek() + "</b>" + shift + "</span></td>");
            }
            table.append("</tr>\n");
        }
        return page("My Schedule", table.append("</table>").toString());
    }

    private static String page(String title, String body) {
        return "<html>\n<head><title>" + title + "</title></head>\n<body>\n" + body + "\n</body>\n</html>\n";
    }

    /** The posted form; the client sends it in ISO-8859-1. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.ISO_8859_1),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.ISO_8859_1) : "");
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String page) throws IOException {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
