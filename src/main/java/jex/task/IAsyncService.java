package jex.task;

/**
 * Marks a task whose service answers at once and runs on its own.
 */
public interface IAsyncService {
}
