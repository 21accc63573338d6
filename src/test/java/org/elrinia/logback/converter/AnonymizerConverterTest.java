/*
 * Runs each message through a fresh logback context configured from example/logback.xml and
 * compares the console output with the expected anonymized line. Standard output is swapped for an
 * in-memory UTF-8 stream around configuration and logging. It is then restored and the context
 * stopped in a finally block, so a failing row leaves neither behind.
 */
package org.elrinia.logback.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.util.LogbackMDCAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Logs each message through example/logback.xml, where "anon" is this converter's conversion word,
 * and checks the line that its console appender prints.
 */
class AnonymizerConverterTest {

    /**
     * Each row pairs a raw message with the text expected after "INFO  ". The delimiter is '|'
     * because messages contain commas, and unquoted values are trimmed. Rows also pin down what is
     * left alone: cards of the wrong length, lowercase names, dotted dates and short phones.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "Иванов Иван Иванович 192.168.10.20 card 1234567812345678 | Name963454107 Name32287399 Name-1833504534 ***.***.10.20 card 1234********5678",
            "mail ivan.petrov@example.com, a_b+1@mail-x.co.uk   | mail ivan.petrov@domain.com, a_b+1@domain.com",
            "card 1234567812345678 id 123456781234567            | card 1234********5678 id 123456781234567",
            "acc 40817810099910004312 test 40817000000000000312  | acc 40817******4312 test 40817000000000000312",
            "phone +79161234567 short +7916123                   | phone +791*****567 short +7916123",
            "ip 192.168.10.20 ver 1.2.3                          | ip ***.***.10.20 ver 1.2.3",
            "Иванов Иван Иванович; иванов иван иванович          | Name963454107 Name32287399 Name-1833504534; иванов иван иванович",
            "Петров П.П. и Смирнова А.Б.                         | Name1167167848 X.X и Name1483774114 X.X",
            "name=Ivan, name=system; username=bob                | name=Name2291258, name=system; username=bob",
            "birthdate=1990-01-02 birthdate=01.02.1990           | birthdate=****-**-** birthdate=01.02.1990",
            "passport=4510123456                                 | passport=**********",
            "token=abc123                                        | token=-1424436592",
            "host=db01.corp.local                                | host=NTesthost16663158",
            "password=secret; password=                          | password=; password=",
    })
    void anonymizesLoggedMessage(String message, String expected) throws Exception {
        // Built directly rather than through LoggerFactory, so rows share no state, and given its
        // own MDC adapter before any event is logged.
        LoggerContext context = new LoggerContext();
        context.setMDCAdapter(new LogbackMDCAdapter());
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush plus UTF-8 keeps every byte in the buffer, Cyrillic included, for decoding
        // with the same charset below.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // The path resolves against the working directory, so the test must run where example/
            // lies.
            configurator.doConfigure("example/logback.xml");
            context.getLogger("test").info(message);
        } finally {
            System.setOut(out);
            context.stop();
        }
        // Exactly one line must be printed: "INFO  ", the converted message and the platform line
        // separator.
        assertEquals("INFO  " + expected + System.lineSeparator(), printed.toString(StandardCharsets.UTF_8));
    }
}
