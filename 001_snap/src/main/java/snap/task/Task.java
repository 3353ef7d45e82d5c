package snap.task;

import java.io.Serializable;

/**
 * A unit of work that a task manager runs on one of its threads.
 */
public interface Task extends Serializable {

    /**
     * Does the work; called once, on a thread of the manager the task was added to.
     */
    void execute();

}
