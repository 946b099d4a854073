/*
 * User commands on queued downloads. QueuePolicy.apply turns a command and a task into the
 * task's next state, or refuses a command that does not fit the task's state.
 */
package com.talnotia.skazka.download;

/** A user's command on one or more download tasks. */
public enum DownloadCommand {
    PAUSE,
    RESUME,
    RETRY,
    CANCEL
}
