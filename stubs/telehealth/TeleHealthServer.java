/*
 * Stand-in for the tele-health web service the app talks to: the SOAP DataInterchange call
 * (<base>/WebService/WS_DataInterchangeService.asmx, functions A0001, A0002, A0005, Q0001, Q0004,
 * Q0005 and the forget-password Q0006) and the GatewayAPI record upload (key=value lines posted to
 * the server URL itself, AES-128 when the x-encryption header asks for it). Written from the app's
 * own requests and reply parsing; it keeps accounts, meters and records in memory and listens on
 * 127.0.0.1 only.
 *
 * Start alone: java -cp <classes> telehealth.TeleHealthServer [port]   (prints the URL to type into
 * Settings > tele-health > Other, e.g. http://127.0.0.1:<port>/DeliverData/GatewayAPI.aspx).
 */
package telehealth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each request goes through handle, which sends a SOAP body to dataInterchange and returns its XML
 * wrapped in a SOAP envelope; any other body is decrypted if needed and passed to upload, which
 * stores its key=value lines by PatientID. The public synchronized methods let a test seed
 * accounts and records and read them back from the same maps that the HTTP handlers use.
 */
public class TeleHealthServer {
    /** Key of an upload sent with "x-encryption: aes-128" (the built-in server row's key). */
    private static final byte[] AES_KEY = new byte[16];

    private static class Account {
        String password;
        String email;
        List<String[]> meters = new ArrayList<String[]>(); // {type, ext, serial, gateway}
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, List<Map<String, String>>> records = new LinkedHashMap<String, List<Map<String, String>>>();
    private final Random random = new Random();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        TeleHealthServer server = new TeleHealthServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getUrl());
    }

    /** Port 0 picks a free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to type into the app's server setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/DeliverData/GatewayAPI.aspx";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String user, String password, String email) {
        Account account = new Account();
        account.password = password;
        account.email = email;
        accounts.put(user, account);
    }

    public synchronized boolean hasAccount(String user) {
        return accounts.containsKey(user);
    }

    /** null when there is no such account. */
    public synchronized String getPassword(String user) {
        Account account = accounts.get(user);
        return account == null ? null : account.password;
    }

    /** Serial numbers of the meters added to the account (A0002). */
    public synchronized List<String> getMeters(String user) {
        List<String> serials = new ArrayList<String>();
        if (accounts.containsKey(user)) {
            for (String[] meter : accounts.get(user).meters) {
                serials.add(meter[2]);
            }
        }
        return serials;
    }

    /** The records stored for a patient, each as the key=value lines of its upload. */
    public synchronized List<Map<String, String>> getRecords(String patientId) {
        return new ArrayList<Map<String, String>>(recordsOf(patientId));
    }

    /** Stores a reading as an upload of it would, so that Q0001 returns it. */
    public synchronized void addRecord(String patientId, Date time, int dataType, float value1) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        Map<String, String> record = new LinkedHashMap<String, String>();
        record.put("PatientID", patientId);
        record.put("Year", String.valueOf(cal.get(Calendar.YEAR)));
        record.put("Month", String.valueOf(cal.get(Calendar.MONTH) + 1));
        record.put("Day", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        record.put("Hour", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
        record.put("Minute", String.valueOf(cal.get(Calendar.MINUTE)));
        record.put("Second", String.valueOf(cal.get(Calendar.SECOND)));
        record.put("DataType", String.valueOf(dataType));
        record.put("Value1", String.valueOf(value1));
        recordsOf(patientId).add(record);
    }

    private List<Map<String, String>> recordsOf(String patientId) {
        if (!records.containsKey(patientId)) {
            records.put(patientId, new ArrayList<Map<String, String>>());
        }
        return records.get(patientId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String text = new String(body, StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().toLowerCase().endsWith(".asmx") || text.contains("<iCMDType>")) {
                String command = tag(text, "iCMDType");
                Matcher m = Pattern.compile("<iData>\\s*<!\\[CDATA\\[(.*)\\]\\]>\\s*</iData>", Pattern.DOTALL).matcher(text);
                String inner = dataInterchange(command, m.find() ? m.group(1) : tag(text, "iData"));
                if (inner == null) {
                    send(exchange, 400, "text/plain", "unknown function".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                        + "<DataInterchangeResponse><DataInterchangeResult><![CDATA[" + inner
                        + "]]></DataInterchangeResult></DataInterchangeResponse></soap:Body></soap:Envelope>";
                send(exchange, 200, "application/soap+xml; charset=utf-8", soap.getBytes(StandardCharsets.UTF_8));
            } else {
                boolean encrypted = "aes-128".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("x-encryption"));
                if (encrypted) {
                    text = new String(aes(Cipher.DECRYPT_MODE, body), StandardCharsets.US_ASCII).replace("\0", "");
                }
                upload(text);
                byte[] reply = "200\r\n".getBytes(StandardCharsets.US_ASCII);
                if (encrypted) {
                    byte[] padded = new byte[16];
                    System.arraycopy(reply, 0, padded, 0, reply.length);
                    reply = aes(Cipher.ENCRYPT_MODE, padded);
                }
                send(exchange, 200, "text/plain", reply);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void upload(String text) {
        Map<String, String> record = new LinkedHashMap<String, String>();
        for (String line : text.split("\r?\n")) {
            int i = line.indexOf('=');
            if (i > 0) {
                record.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
        String patientId = record.containsKey("PatientID") ? record.get("PatientID") : "";
        recordsOf(patientId).add(record);
    }

    /** Returns the inner result XML, or null for an unknown function. */
    private synchronized String dataInterchange(String command, String data) {
        if (command.equals("A0001")) {
            String user = tag(data, "PAcct").isEmpty() ? tag(data, "PID") : tag(data, "PAcct");
            if (user.isEmpty()) {
                return addNewResult("01", "Account missing");
            }
            if (accounts.containsKey(user)) {
                return addNewResult("03", "Account already exists");
            }
            addAccount(user, tag(data, "PPwd"), tag(data, "PEMail"));
            return addNewResult("00", "OK", "Caregiver", user, "CName", user);
        } else if (command.equals("A0005")) {
            String user = tag(data, "LMapping");
            String caregiver = tag(data, "UMapping");
            if (!accounts.containsKey(user) || caregiver.isEmpty()) {
                return addNewResult("01", "Account not found");
            }
            return addNewResult("00", "OK", "Caregiver", caregiver, "CName", user);
        } else if (command.equals("A0002")) {
            Matcher m = Pattern.compile("\\bPID\\s*=\\s*\"([^\"]*)\"").matcher(data);
            Account account = m.find() ? accounts.get(unesc(m.group(1))) : null;
            String serial = tag(data, "MeterID");
            if (account == null || serial.isEmpty()) {
                return addNewResult("01", "Account not found");
            }
            for (String[] meter : account.meters) {
                if (meter[2].equals(serial)) {
                    return addNewResult("35", "Meter already registered");
                }
            }
            account.meters.add(new String[]{tag(data, "MeterType"), tag(data, "MeterExID"), serial, tag(data, "GatewayID")});
            return addNewResult("00", "OK");
        } else if (command.equals("Q0005")) {
            Account account = accounts.get(tag(data, "QAcct"));
            if (account == null) {
                return queryResult("01", "Account not found", "");
            }
            if (!account.password.equals(tag(data, "QPwd"))) {
                return queryResult("02", "Wrong password", "");
            }
            return queryResult("00", "OK", "<ReData>" + esc(tag(data, "QAcct")) + "</ReData><GroupName>stub</GroupName>"
                    + "<AcctType>P</AcctType><AcctAuthName>" + esc(tag(data, "QAcct")) + "</AcctAuthName><AcctState>1</AcctState>");
        } else if (command.equals("Q0004")) {
            Account account = accounts.get(tag(data, "PID"));
            if (account == null) {
                return queryResult("01", "Account not found", "");
            }
            StringBuilder meters = new StringBuilder();
            for (String[] meter : account.meters) {
                meters.append("<Meter><MeterType>").append(esc(meter[0])).append("</MeterType><MeterExID>").append(esc(meter[1]))
                        .append("</MeterExID><MeterID>").append(esc(meter[2])).append("</MeterID><GatewayID>").append(esc(meter[3]))
                        .append("</GatewayID></Meter>");
            }
            return queryResult("00", "OK", meters.length() == 0 ? "" : "<ReData><CaseMeterData>" + meters + "</CaseMeterData></ReData>");
        } else if (command.equals("Q0001")) {
            String from = tag(data, "QSDate");
            String to = tag(data, "QEDate");
            StringBuilder list = new StringBuilder();
            int id = 0;
            for (Map<String, String> record : recordsOf(tag(data, "PID"))) {
                String dateTime = record.containsKey("DateTime") ? record.get("DateTime")
                        : String.format("%04d/%02d/%02d %02d:%02d:%02d", number(record, "Year"), number(record, "Month"),
                        number(record, "Day"), number(record, "Hour"), number(record, "Minute"), number(record, "Second"));
                String day = dateTime.length() >= 10 ? dateTime.substring(0, 10) : dateTime;
                if ((!from.isEmpty() && day.compareTo(from) < 0) || (!to.isEmpty() && day.compareTo(to) > 0)) {
                    continue;
                }
                list.append("<MData><MDataID>").append(++id).append("</MDataID><MDateTime>").append(esc(dateTime))
                        .append("</MDateTime><MType>").append(number(record, "DataType")).append("</MType><MSlot>0</MSlot><MValue1>")
                        .append(esc(record.containsKey("Value1") ? record.get("Value1") : "0")).append("</MValue1></MData>");
            }
            return queryResult("00", "OK", list.length() == 0 ? "" : "<ReData><CaseMData>" + list + "</CaseMData></ReData>");
        } else if (command.equals("Q0006")) {
            Account account = accounts.get(tag(data, "QAcct"));
            if (account == null) {
                return queryResult("4001", "Account not found", "");
            }
            if (!tag(data, "QEMail").equalsIgnoreCase(account.email)) {
                return queryResult("4002", "E-mail does not match", "");
            }
            account.password = String.format("%06d", random.nextInt(1000000));
            return queryResult("00", "A new password has been sent to your e-mail", "");
        }
        return null;
    }

    /** Compact, every child with text: the client reads each child's first node. */
    private static String addNewResult(String... codeMsgAndPairs) {
        StringBuilder sb = new StringBuilder("<AddNewResult><ReCode>").append(codeMsgAndPairs[0]).append("</ReCode><ReMsg>")
                .append(esc(codeMsgAndPairs[1])).append("</ReMsg>");
        for (int i = 2; i + 1 < codeMsgAndPairs.length; i += 2) {
            sb.append('<').append(codeMsgAndPairs[i]).append('>').append(esc(codeMsgAndPairs[i + 1]))
                    .append("</").append(codeMsgAndPairs[i]).append('>');
        }
        return sb.append("</AddNewResult>").toString();
    }

    private static String queryResult(String code, String msg, String more) {
        return "<QueryResult><ReCode>" + code + "</ReCode><ReMsg>" + esc(msg) + "</ReMsg>" + more + "</QueryResult>";
    }

    /** Lenient: the app puts its placeholders into the XML unescaped; the user's text comes escaped and is read as an XML parser would. */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + "\\s*>", Pattern.DOTALL).matcher(xml);
        return m.find() ? unesc(m.group(1).trim()) : "";
    }

    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static int number(Map<String, String> record, String key) {
        try {
            return Integer.parseInt(record.get(key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** AES-128/ECB without padding, as the app's upload encoding; data is a multiple of 16 bytes. */
    private static byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(AES_KEY, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
