/*
 * Parses a JSON text by recursive descent, with one cursor, pos, shared by every method. value()
 * skips blanks and picks object, array, string, literal or number from the first character; each
 * of these consumes its own characters and leaves pos just past them. Objects and arrays call
 * value() for each member, then step over separators with take and expect, so nesting follows the
 * input. parse makes one reader per text. Every failure goes through error, which records where
 * the cursor stands at that moment.
 */
package lgf.shell.trust;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lecteur JSON strict (RFC 8259), sans écriture.
 *
 * <p>Objet → {@link LinkedHashMap} (ordre conservé, clé répétée refusée), tableau →
 * {@link ArrayList}, entier → {@link Long}, nombre à fraction ou exposant → {@link Double},
 * {@code true}/{@code false} → {@link Boolean}, {@code null} → {@code null}. Tout écart lève
 * une {@link IllegalArgumentException}.
 */
public final class Json {

    private final String text;
    /**
     * Index of the next unread character; it only moves forward and equals text.length() once
     * everything is consumed.
     */
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /** Lit une valeur JSON complète : rien d'autre que des blancs ne peut la suivre. */
    public static Object parse(String text) {
        Json reader = new Json(text);
        Object value = reader.value();
        reader.skipWhitespace();
        // Catches content after the value: for "1 2" the number stops at index 1, blanks bring pos
        // to 2, and 2 differs from the length 3, so parsing fails.
        if (reader.pos != text.length()) {
            throw reader.error("texte après la valeur");
        }
        return value;
    }

    private Object value() {
        skipWhitespace();
        if (pos >= text.length()) {
            throw error("valeur attendue");
        }
        return switch (text.charAt(pos)) {
            case '{' -> object();
            case '[' -> array();
            case '"' -> string();
            case 't' -> literal("true", Boolean.TRUE);
            case 'f' -> literal("false", Boolean.FALSE);
            case 'n' -> literal("null", null);
            // Any other character, including a stray ] or }, lands here, and number fails when it
            // finds no digit; that is how "[1,]" is refused.
            default -> number();
        };
    }

    private Map<String, Object> object() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Steps over the opening brace, which value already matched.
        pos++;
        skipWhitespace();
        if (take('}')) {
            return map;
        }
        do {
            skipWhitespace();
            // Also refuses a trailing comma: in {"a":1,} the character after the comma is } rather
            // than a quote.
            if (pos >= text.length() || text.charAt(pos) != '"') {
                throw error("clé attendue");
            }
            String key = string();
            skipWhitespace();
            expect(':');
            // containsKey, since a repeated key whose first value is null must fail too.
            if (map.containsKey(key)) {
                throw error("clé répétée « " + key + " »");
            }
            // value may return null, which is stored as that key's value.
            map.put(key, value());
            skipWhitespace();
        } while (take(','));
        // Reached when no comma follows the last member, so a missing comma between two members
        // fails here too.
        expect('}');
        return map;
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        pos++;
        skipWhitespace();
        if (take(']')) {
            return list;
        }
        do {
            list.add(value());
            skipWhitespace();
        } while (take(','));
        expect(']');
        return list;
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) {
                throw error("chaîne non terminée");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return out.toString();
            }
            // Raw characters below 0x20 are refused, while their escaped forms such as \n are
            // accepted below.
            if (c < 0x20) {
                throw error("caractère de contrôle dans une chaîne");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (pos >= text.length()) {
                throw error("échappement incomplet");
            }
            char escaped = text.charAt(pos++);
            switch (escaped) {
                case '"', '\\', '/' -> out.append(escaped);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> out.append(unicodeEscape());
                default -> throw error("échappement inconnu \\" + escaped);
            }
        }
    }

    private char unicodeEscape() {
        if (pos + 4 > text.length()) {
            throw error("échappement \\u incomplet");
        }
        int code = 0;
        // Reads exactly four hex digits, most significant first: for 00e9 the value goes 0, 0, 14,
        // then 14*16+9 = 233.
        for (int i = 0; i < 4; i++) {
            int digit = Character.digit(text.charAt(pos++), 16);
            if (digit < 0) {
                throw error("échappement \\u invalide");
            }
            code = code * 16 + digit;
        }
        return (char) code;
    }

    private Object number() {
        int start = pos;
        // Only a minus sign may lead; a lone "-" then fails in requireDigits.
        take('-');
        // A leading zero stands alone: 01 is not JSON.
        if (!take('0')) {
            requireDigits();
        }
        boolean integer = true;
        // The fraction is optional, but a dot must be followed by at least one digit, so "1."
        // fails.
        if (take('.')) {
            integer = false;
            requireDigits();
        }
        if (take('e') || take('E')) {
            integer = false;
            // The exponent sign is +, - or absent, so take('-') runs only when no plus was taken.
            if (!take('+')) {
                take('-');
            }
            requireDigits();
        }
        String literal = text.substring(start, pos);
        // A fraction or exponent always yields a Double, even for 1.0 or 1e2; only bare integers
        // become Long.
        if (!integer) {
            return Double.parseDouble(literal);
        }
        try {
            // An integer past the long range, such as 9223372036854775808, makes parseLong throw,
            // and the failure is reported as a JSON error at the end of the literal.
            return Long.parseLong(literal);
        } catch (NumberFormatException e) {
            throw error("entier hors bornes " + literal);
        }
    }

    private void requireDigits() {
        int start = pos;
        while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
            pos++;
        }
        if (pos == start) {
            throw error("chiffre attendu");
        }
    }

    private Object literal(String word, Object value) {
        // Compares the whole word at the current position, so "tru" fails here, while letters
        // after a full word, as in "truex", are left for the caller to refuse.
        if (!text.startsWith(word, pos)) {
            throw error("littéral inconnu");
        }
        pos += word.length();
        return value;
    }

    private void skipWhitespace() {
        // Skips only the four whitespace characters of the JSON grammar; any other space character
        // causes an error further on.
        while (pos < text.length() && " \t\n\r".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
    }

    private boolean take(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) {
            throw error("« " + c + " » attendu");
        }
    }

    /**
     * When string fails after reading a character, the reported position is just past that
     * character.
     */
    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("JSON invalide à la position " + pos + " : " + message);
    }
}
