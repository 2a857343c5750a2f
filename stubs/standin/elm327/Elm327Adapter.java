package standin.elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for a Bluetooth ELM327 / OBDLink OBD-II adapter (a device). It answers, over the two
 * streams of a serial link, the AT/ST set-up commands and the mode 01, 03 and 04 requests that
 * the dashboard sends, encoding the values of a simulated engine as a real adapter would.
 * Each answer ends with the '>' prompt.
 */
public class Elm327Adapter {

    /** Simulated engine and vehicle state. */
    public volatile int rpm = 1200;
    public volatile int speedKmh = 0;
    public volatile int coolantC = 85;
    public volatile int intakeC = 30;
    public volatile int oilC = 90;
    public volatile int throttlePercent = 0;
    public volatile int fuelPercent = 50;
    public volatile double voltage = 12.6;
    public volatile double mafGramsPerSecond = 3.5;
    public volatile int manifoldKpa = 35;
    public volatile double timingDegrees = 10;
    public volatile double fuelRateLitersPerHour = 1.5;
    public final List<String> troubleCodes = new ArrayList<>();
    /** Time an answer takes, as a real adapter waits for the vehicle's bus before it replies. */
    public volatile int answerMillis = 40;

    private volatile boolean echo = true;
    /** A CAN protocol (6 to 9) is selected: multi-code answers carry a count byte and ISO-TP frame lines. */
    private volatile boolean canBus;

    /** Answers commands read from {@code commands} on {@code replies} until the link closes. */
    public Thread serve(InputStream commands, OutputStream replies) {
        Thread t = new Thread(() -> {
            StringBuilder line = new StringBuilder();
            try {
                int c;
                while ((c = commands.read()) != -1) {
                    if (c != '\r') {
                        line.append((char) c);
                        continue;
                    }
                    String cmd = line.toString();
                    line.setLength(0);
                    String answer = answer(cmd);
                    Thread.sleep(answerMillis);
                    replies.write(((echo ? cmd + "\r" : "") + answer + "\r\r>").getBytes(StandardCharsets.US_ASCII));
                    replies.flush();
                }
            } catch (IOException | InterruptedException ignored) {
                // link closed
            }
        }, "ELM327 stand-in");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** The adapter's answer to one command line, without the prompt. */
    public String answer(String line) {
        String cmd = line.replace(" ", "").toUpperCase(Locale.ROOT);
        if (cmd.equals("ATZ")) return "ELM327 v1.5";
        if (cmd.equals("ATE0")) { echo = false; return "OK"; }
        if (cmd.equals("ATE1")) { echo = true; return "OK"; }
        if (cmd.equals("ATRV")) return String.format(Locale.ROOT, "%.1fV", voltage);
        if (cmd.equals("STVR")) return String.format(Locale.ROOT, "%.3f", voltage);
        if (cmd.matches("AT(SP|TP)A?[0-9A-C]")) canBus = "6789".indexOf(cmd.charAt(cmd.length() - 1)) >= 0;
        if (cmd.startsWith("AT") || cmd.startsWith("ST")) return "OK";
        if (cmd.equals("03")) return troubleCodeFrames();
        if (cmd.equals("04")) { troubleCodes.clear(); return "44"; }
        if (cmd.length() == 4 && cmd.startsWith("01")) {
            String data = pid(cmd.substring(2));
            return data == null ? "NO DATA" : "41 " + cmd.substring(2) + " " + data;
        }
        return "?";
    }

    private String pid(String pid) {
        switch (pid) {
            case "00": return "BE 3F B8 13";
            case "04": return hex(throttlePercent * 255 / 100);
            case "05": return hex(coolantC + 40);
            case "0A": return null;
            case "0B": return hex(manifoldKpa);
            case "0C": return hex2(rpm * 4);
            case "0D": return hex(speedKmh);
            case "0E": return hex((int) Math.round((timingDegrees + 64) * 2));
            case "0F": return hex(intakeC + 40);
            case "10": return hex2((int) Math.round(mafGramsPerSecond * 100));
            case "11": return hex(throttlePercent * 255 / 100);
            case "14": return hex(90) + " " + hex(128);
            case "2F": return hex(fuelPercent * 255 / 100);
            case "42": return hex2((int) Math.round(voltage * 1000));
            case "5C": return hex(oilC + 40);
            case "5E": return hex2((int) Math.round(fuelRateLitersPerHour * 20));
            default: return null;
        }
    }

    /** Mode 03 answer: three codes a frame, two bytes a code, unused slots 00 00. */
    private String troubleCodeFrames() {
        if (canBus) return canTroubleCodes();
        if (troubleCodes.isEmpty()) return "43 00 00 00 00 00 00";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < troubleCodes.size(); i += 3) {
            if (out.length() > 0) out.append('\r');
            out.append("43");
            for (int j = i; j < i + 3; j++) {
                out.append(' ').append(j < troubleCodes.size() ? encodeCode(troubleCodes.get(j)) : "00 00");
            }
        }
        return out.toString();
    }

    /** Mode 03 answer on CAN: 43, the count, the codes; over 7 bytes as numbered ISO-TP frames. */
    private String canTroubleCodes() {
        List<String> bytes = new ArrayList<>();
        bytes.add("43");
        bytes.add(hex(troubleCodes.size()));
        for (String code : troubleCodes) bytes.addAll(List.of(encodeCode(code).split(" ")));
        if (bytes.size() <= 7) return String.join(" ", bytes);
        StringBuilder out = new StringBuilder(String.format("%03X", bytes.size()));
        for (int i = 0, frame = 0; i < bytes.size(); frame++) {
            int n = frame == 0 ? 6 : 7;
            List<String> chunk = new ArrayList<>(bytes.subList(i, Math.min(i + n, bytes.size())));
            while (chunk.size() < n) chunk.add("00");
            out.append('\r').append(Integer.toHexString(frame & 0xF).toUpperCase(Locale.ROOT)).append(": ").append(String.join(" ", chunk));
            i += n;
        }
        return out.toString();
    }

    private static String encodeCode(String code) {
        int system = "PCBU".indexOf(code.charAt(0));
        int first = (system << 6) | (Character.digit(code.charAt(1), 16) << 4) | Character.digit(code.charAt(2), 16);
        return hex(first) + " " + code.substring(3, 5);
    }

    private static String hex(int value) {
        return String.format("%02X", Math.max(0, Math.min(255, value)));
    }

    private static String hex2(int value) {
        int v = Math.max(0, Math.min(65535, value));
        return hex(v >> 8) + " " + hex(v & 0xFF);
    }
}
