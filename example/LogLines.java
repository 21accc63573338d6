/*
 * Reads standard input as UTF-8 until end of stream and logs each line at INFO through SLF4J.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's part: logs each line of standard input at INFO, so that logback lays it out
 * with the converter registered in example/logback.xml.
 */
public class LogLines {
    public static void main(String[] args) throws IOException {
        Logger log = LoggerFactory.getLogger(LogLines.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Passing the line as an argument to "{}" keeps braces inside it from being read as
            // placeholders.
            log.info("{}", line);
        }
    }
}
