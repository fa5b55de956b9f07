package com.welromex.stream;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.Pattern;

public class StreamingPatternMaker {

    /**
     * Returns null on failure. A generic reason is added only when the conversion gave none, so a
     * specific reason is never buried. On success, the pattern records the expression's text.
     */
    public static Pattern makeStreamingPattern(Expression expression, Configuration config, List<String> reasonForFailure) {
        Pattern result = expression.toStreamingPattern(config, reasonForFailure);
        if (result == null) {
            if (reasonForFailure.isEmpty()) {
                reasonForFailure.add("Cannot convert the " + expression.getExpressionName() +
                                     " expression to a streamed selection");
            }
            return null;
        }
        result.setOriginalText(expression.toString());
        return result;
    }

}
