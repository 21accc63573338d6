/*
 * Masks sensitive text in Logback messages using rules loaded from a classpath JSON file when the
 * converter is built. Each rule pairs a case-insensitive regex with an Anonymizer, chosen by the
 * rule's "name" as a static field of Anonymizers. convert runs the rules in list order over the
 * formatted message, so each rule sees the text left by earlier ones. Anonymizer instances are
 * shared static singletons, so options passed to init by several rules naming the same anonymizer
 * add up in one ignore set.
 */
package org.elrinia.logback.converter;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Конвертер по анонимизации данных на уровне строковых литералов.
 * Анонимайзер анонимизирует все строки, удовлетворяющие паттерну из конфига(см. резки json-файлы с настройками). Само преобразование данных
 * зависит от типа анонимайзера.
 * Для примера:
 * <pre>
 *     {
 *                      "name": "fio",
 *                      "regexp": "([А-Я][а-я]+ [А-Я][а-я]+ [А-Я][а-я]+)"
 *      }
 * </pre>
 * Анонимайзер анонимизирует все полные fio(формат: фимилия имя отчество),
 * заменяя каждое слово на "Name" и хеш-код слова (пример: Иванов Иван Иванович -> Name&lt;хеш&gt; Name&lt;хеш&gt; Name&lt;хеш&gt;).
 */
public class AnonymizerConverter extends ClassicConverter {
    /**
     * Filled once in the constructor and only read by convert afterwards.
     */
    AnonConfigs configs;

    public AnonymizerConverter() throws IOException {
        String prefix = "full";

        ObjectMapper mapper = new ObjectMapper();
        // With the fixed prefix this loads anonymizer/config-full.json; Jackson maps its root
        // object onto AnonConfigs.
        URL resource = AnonymizerConverter.class.getClassLoader().getResource(String.format("anonymizer/config-%s.json", prefix));
        configs = mapper.readValue(resource, AnonConfigs.class);
    }

    @Override
    public String convert(ILoggingEvent event) {
        String message = event.getFormattedMessage();
        // Each rule's matcher is built on the message as rewritten by the rules before it.
        for (Config config : configs.configs) {
            Matcher m = config.pattern.matcher(message);
            while(m.find()) {
                String match = m.group();
                String anonymized = config.anonymiser.anonymize(match, config);
                // The matcher keeps scanning the original text it was bound to, while replace
                // swaps every literal occurrence in the current message, so a repeated match is
                // already replaced when it is found again.
                message = message.replace(match, anonymized);
            }
        }
        return message;
    }

    public static class Config {
        public String regexp;
        protected Pattern pattern;
        protected String type;
        protected Map<String, Object> options;
        public Anonymizer anonymiser;

        @JsonCreator
        public Config(@JsonProperty("name") String name, @JsonProperty("regexp") String regexp, @JsonProperty("options") Map<String, Object> options) {
            this.regexp = regexp;
            this.type = name;
            this.options = options;
            this.pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
            // анонимайзер берётся по имени статического поля в Anonymizers
            try {
                // forceAccess lets package-private fields such as emailPattern be read too; an
                // IllegalAccessException falls back to defaultAnon, which returns matches
                // unchanged.
                this.anonymiser = (Anonymizer) FieldUtils.readStaticField(Anonymizers.class, name, true);
                // init runs on the shared instance, so rules naming the same anonymizer merge
                // their ignore lists.
                this.anonymiser.init(options);
            } catch (IllegalAccessException e) {
                this.anonymiser = Anonymizers.defaultAnon;
            }
        }

        @Override
        public String toString() {
            return "Config [type=" + type + ", regexp=" + regexp + "]";
        }
    }

    /**
     * Target of the JSON root; its "configs" array becomes the ordered rule list.
     */
    public static class AnonConfigs {
        public List<Config> configs;
    }

    public static interface Anonymizer {
        String anonymize(String matchedPart, Config config);

        default void init(Map<String, Object> options) {}
    }

    public static class Anonymizers {

        private Anonymizers() {

        }

        public static final Anonymizer fio = (value, config) -> {
            // Limit 3 keeps any words after the second inside the third part, so "A B C D" hashes
            // "C D" as one word.
            String[] fioArray = value.split(" ", 3);
            StringBuilder fioBuilder = new StringBuilder();
            fioBuilder.append("Name").append(fioArray[0].hashCode()).append(" ")
                    .append("Name").append(fioArray[1].hashCode());
            if (fioArray.length >= 3) {
                fioBuilder.append(" ")
                        .append("Name").append(fioArray[2].hashCode());
            }
            return fioBuilder.toString();
        };

        public static final Anonymizer fio_initials = (value, config) -> {
            // Only the first word survives as a hash; the rest always becomes " X.X", however many
            // words matched.
            String[] fioArray = value.split(" ", 2);
            return "Name" + fioArray[0].hashCode() + " X.X";
        };

        public static final Anonymizer name = new Anonymizer() {
            private final Set<String> ignoreNames = new HashSet<>();

            @Override
            public String anonymize(String value, Config config) {
                // Names listed under ignore_names are returned as is; any other match becomes
                // "Name" plus its hashCode.
                return !ignoreNames.contains(value) ? "Name" + value.hashCode() : value;
            }

            @Override
            public void init(Map<String, Object> options) {
                if (options != null && options.containsKey("ignore_names") && options.get("ignore_names") instanceof List) {
                    ignoreNames.addAll((List) options.get("ignore_names"));
                }
            }
        };

        public static final Anonymizer ip = (value, config) -> {
            String[] ipAr = value.split("\\.");
            return String.format("***.***.%s.%s", ipAr[2], ipAr[3]);
        };

        public static final Anonymizer phone = (value, config) ->
                value.substring(0, 4) + StringUtils.repeat("*", value.length() - 4 - 3) + value.substring(value.length() - 3);

        public static final Anonymizer numbers = (value, config) ->
                StringUtils.repeat("*", value.length());

        public static final Anonymizer birthdate = (value, config) -> "****-**-**";

        public static final Anonymizer clear = (value, config) -> "";

        public static final Anonymizer hash = (value, config) -> String.valueOf(value.hashCode());

        /**
         * Keeps characters 0–3 and 12–15 with eight stars between, so "1234567812345678" becomes
         * "1234********5678"; characters past index 15 are dropped.
         */
        public static final Anonymizer card = (value, config) -> String.format("%s********%s", value.substring(0, 4), value.substring(12, 16));

        final static Pattern emailPattern = Pattern.compile("\\b([a-zA-Z0-9_.+-]+)@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+\\b");
        public static Anonymizer email = (value, config) ->
                emailPattern.matcher(value).replaceAll("$1@domain.com");

        public static final Anonymizer hostname = (value, config) -> String.format("NTesthost%s", value.hashCode());

        public static final Anonymizer replaceMiddleGroup = new Anonymizer() {
            private Set<String> ignoreValues = new HashSet<>();

            @Override
            public String anonymize(String value, Config config) {
                    // Re-matches the whole value with the rule's own pattern, which must define
                    // three groups; only group 2 is masked.
                    Matcher m = config.pattern.matcher(value);
                    if (m.matches()) {
                        String groupStr = m.group(2);
                        if (ignoreValues.contains(groupStr))  {
                            return value;
                        }
                        // maskLen from the rule's options sets a fixed star count, so the masked
                        // width hides the real length; the cast needs a JSON integer.
                        int maskLen = config.options != null && config.options.containsKey("maskLen") ?
                                (int) config.options.get("maskLen") : groupStr.length();
                        // For "(card=)(\d+)(;)" on "card=1234;" with no maskLen this gives
                        // "card=****;".
                        String replacement = "$1" + StringUtils.repeat('*', maskLen) + "$3";
                        return m.replaceAll(replacement);
                    }
                // A value the pattern does not match in full is left unchanged.
                return value;

            }

            @Override
            public void init(Map<String, Object> options) {
                if (options != null && options.containsKey("ignore_values") && options.get("ignore_values") instanceof List) {
                    ignoreValues.addAll((List) options.get("ignore_values"));
                }
            }
        };

        /**
         * Identity anonymizer, used when the field lookup throws IllegalAccessException.
         */
        public static final Anonymizer defaultAnon = (value, config) -> value;


    }
}
