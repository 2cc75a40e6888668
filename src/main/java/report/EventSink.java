/*
 * Receiver for named events that carry one string parameter.
 */
package report;

public interface EventSink {

    public void report(String name, String parameter);

}
