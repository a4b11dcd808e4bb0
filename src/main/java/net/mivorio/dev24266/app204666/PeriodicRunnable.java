package net.mivorio.dev24266.app204666;

/**
 * The work that a {@link PeriodicTask} repeats; the type only names that role.
 */
interface PeriodicRunnable extends Runnable {
}
