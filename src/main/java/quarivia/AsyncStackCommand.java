/*
 * Runs one stop-related command on its own thread, so the caller does not wait for the stack to
 * stop. The constructor stores the Common, the command code and an optional SipStack, then starts
 * the thread. run dispatches on the code to calls on the Common's api, and any Throwable is logged
 * at level 2.
 */
package quarivia;

/**
 * Runs one of SipStack's shutdown commands off the caller's thread: 10 exit, 11 destroy,
 * 12 terminate, 13 shutdown. It starts itself; a null Common does nothing.
 */
public class AsyncStackCommand extends Thread {
	Common common = null;
	int command = 0;
	SipStack sipStack = null;

	public AsyncStackCommand(Common common, int command) {
		this(common, command, null);
	}

	public AsyncStackCommand(Common common, int command, SipStack sipStack) {
		this.common = common;
		this.command = command;
		this.sipStack = sipStack;
		// start() comes after every field is assigned, so run sees all three set.
		start();
	}

	@Override
	public void run() {
		try {
			// The check runs on the new thread, so a missing Common or api ends it quietly instead
			// of throwing.
			if (common == null || common.api == null) {
				return;
			}
			quarivia_api api = common.api;
			common.log(5, "EVENT,async command " + Common.intToStr(command));
			switch (command) {
				case 10:
					api.API_Stop(false);
					break;
				case 11:
					api.noUnregister = true;
					api.API_Stop(false);
					common.flush();
					break;
				case 12:
					// Terminate closes the main thread without API_Stop; a second terminate finds
					// mainthread null and does nothing.
					if (api.mainthread != null) {
						api.mainthread.close();
						api.mainthread = null;
					}
					break;
				case 13:
					api.SaveSettings();
					api.API_Stop(false);
					common.flush();
					break;
				default:
					common.log(3, "WARNING,unknown async command " + Common.intToStr(command));
			}
		} catch (Throwable e) {
			common.logException(2, "AsyncStackCommand", e);
		}
	}
}
