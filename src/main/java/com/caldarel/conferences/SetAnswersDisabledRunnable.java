/*
 * When run, disables the listener's poll form, answer fields included, through
 * setEnableAll(false).
 */
package com.caldarel.conferences;

class SetAnswersDisabledRunnable implements Runnable {
    final PollListener sender;

    SetAnswersDisabledRunnable(PollListener listener) {
        sender = listener;
    }

    public void run() {
        sender.fragment.setEnableAll(false);
    }
}
