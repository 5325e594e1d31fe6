/*
 * A named listener that can be marked active, started and stopped.
 */
package kros.common.interfaces;

public interface IReceiver {

	public String getName();

	public boolean isActive();

	public void setActive(boolean active);

	public void start() throws Exception;

	public void stop();
}
