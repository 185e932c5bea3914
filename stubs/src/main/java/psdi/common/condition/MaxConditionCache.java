/*
 * Stand-in for the host's psdi.common.condition.MaxConditionCache, of which the add-on uses only the
 * expression evaluator. Named conditions are psdi.server.ConditionCache (MXServer.getConditionCache()).
 */
package psdi.common.condition;

public class MaxConditionCache {
    private static final ExpressionEvaluator EVALUATOR = new ExpressionEvaluator();

    public static ExpressionEvaluator getExpressionEvaluator() {
        return EVALUATOR;
    }
}
