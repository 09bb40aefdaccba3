/*
 * Carries every CommandException found in one parse as a single exception, whose message gives
 * only the count, e.g. "3 error(s) in script".
 */
package sbgc.script_parser.manager;

import java.util.List;

/**
 * All errors of one parse, thrown together.
 */
public class ParserException extends Exception {
    private final List<CommandException> errors;

    public ParserException(List<CommandException> errors) {
        super(errors.size() + " error(s) in script");
        this.errors = errors;
    }

    public List<CommandException> getErrors() {
        return errors;
    }
}
