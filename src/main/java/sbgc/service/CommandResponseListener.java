/*
 * Waits for a reply frame with a given command id. A listener registered with
 * SerialCommandDispatcher receives frames through onCommandReceived, which keeps the first one and
 * wakes any thread blocked in waitShort, waitFor or run. The static helpers register before
 * sending, so a fast reply is not lost, then block in waitFor. waitFor unregisters the listener
 * and clears the received flag in a finally block. responseReceived and cmd are the state shared
 * between the delivering thread and the waiter.
 */
package sbgc.service;

import org.apache.log4j.Logger;

import sbgc.service.upgrade.IProgressListener;

public class CommandResponseListener implements Runnable, ICommandResponseListener {

    static final Logger logger = Logger.getLogger(CommandResponseListener.class.getName());

    private int commandId = -1;
    private boolean responseReceived = false;
    private SerialCommand cmd = null;
    /**
     * Timeout in milliseconds. With the one-argument constructor it stays 0, so waitFor returns at
     * once and run waits until notified.
     */
    private long timeout = 0;

    public CommandResponseListener(int commandId) {
        this.commandId = commandId;
    }

    public CommandResponseListener(int commandId, long timeout) {
        this.commandId = commandId;
        this.timeout = timeout;
    }

    @Override
    protected void finalize() throws Throwable {
        SerialCommandDispatcher.getInstance().removeResponseListener(this);
        super.finalize();
    }

    @Override
    public int getCommandId() {
        return commandId;
    }

    @Override
    public void onCommandReceived(SerialCommand cmd) {
        logger.trace("onCommandReceived " + cmd.toHeaderString());
        synchronized (this) {
            // A reply not taken yet is kept: later frames routed here must not replace it.
            if (responseReceived) return;
            responseReceived = true;
            this.cmd = cmd;
            notifyAll();
        }
    }

    public boolean isCommandResponseReceived() {
        return responseReceived;
    }

    public void setCommandResponseReceived(boolean state) {
        responseReceived = state;
    }

    public SerialCommand getReceivedCommand() {
        return cmd;
    }

    /**
     * Waits at most timeout ms unless a reply is already held. Clearing the flag consumes the
     * reply, so the next call waits for a new frame while the listener stays registered. Returns
     * null if nothing arrived or if timeout is 0 or less.
     */
    public synchronized SerialCommand waitShort(long timeout) throws InterruptedException {
        if (!responseReceived && timeout > 0) {
            wait(timeout);
        }
        if (responseReceived) {
            responseReceived = false;
            return cmd;
        }
        return null;
    }

    /**
     * Polls in 100 ms steps and reports progress as a percentage. Timeout 250 gives waits at i =
     * 0, 100 and 200, with progress 0, 40 and 80. A false return from the progress listener aborts
     * with InterruptedException. A fresh listener returns null when it times out.
     */
    public SerialCommand waitFor(IProgressListener progressListener) throws InterruptedException {
        try {
            for (long i=0; i<timeout; ) {
                synchronized(this) {
                    if (isCommandResponseReceived()) {
                        break;
                    }
                    wait(100L);
                    if (progressListener != null && !progressListener.onProgressChange((int)(i*100/timeout))) {
                        throw new InterruptedException("Interrupted by user!");
                    }
                    i += 100L;
                }
            }
        } finally {
            // Runs on timeout, on a reply and on interruption alike, so the dispatcher never keeps
            // this listener.
            SerialCommandDispatcher.getInstance().removeResponseListener(this);
            responseReceived = false;
        }
        return cmd;
    }

    public static SerialCommand waitFor(int commandId, long timeout, IProgressListener progressListener) throws InterruptedException {
        return registerResponseListener(commandId, timeout).waitFor(progressListener);
    }

    public static SerialCommand waitFor(int commandId, long timeout) throws InterruptedException {
        return waitFor(commandId, timeout, null);
    }

    public static CommandResponseListener registerResponseListener(int commandId, long timeout) {
        CommandResponseListener commandResponseListener = new CommandResponseListener(commandId, timeout);
        SerialCommandDispatcher.getInstance().addResponseListener(commandResponseListener);
        return commandResponseListener;
    }

    public static SerialCommand sendCommandAndWaitAnswer(SerialCommand cmd, long timeout, IProgressListener progressListener) throws InterruptedException {
        // Registration happens before sending so that a reply arriving before waitFor starts is
        // still recorded.
        CommandResponseListener listener = CommandResponseListener.registerResponseListener(cmd.id, timeout);
        SerialCommandProcessor.sendCommand(cmd);
        return listener.waitFor(progressListener);
    }

    public static SerialCommand sendCommandAndWaitAnswer(SerialCommand command, long timeout) throws InterruptedException {
        return sendCommandAndWaitAnswer(command, timeout, null);
    }

    public static boolean sendCommandAndWaitConfirm(SerialCommand command, long timeout) throws InterruptedException {
        SerialCommand resp = sendCommandAndWaitAnswer(command, timeout);
        // True only when a reply arrived and its id is CMD_CONFIRM.
        return (resp != null) && (resp.getId() == SerialCommandProcessor.CMD_CONFIRM);
    }

    @Override
    public void run() {
        logger.trace("Waiting command result...");
        synchronized (this) {
            try {
                wait(timeout);
            } catch (InterruptedException ignore) {
            }
            logger.trace("Out from command waiting.");
        }
    }
}
