package veldavik;

/**
 * Class that represents the BEGIN/END lines from the beginning of the script file
 */
public class BeginCommand extends Command {
	/**
	 * Stays null when built with the one-argument constructor; only the three-argument constructor
	 * or setBeginLine fills it.
	 */
	private String beginLine = null;
	private String beginInstruction = null;
	/**
	 * Starts false; only setHasExecutedCommand changes it.
	 */
	private boolean hasExecutedCommand = false;
	private int recoveryState = 0;
	
	/**
	 * recoveryState holds one of these four values. It is RECOVERY_STATE_NO_RECOVERY unless the
	 * three-argument constructor or setRecoveryState sets another; neither checks the range.
	 */
	public static final int RECOVERY_STATE_NO_RECOVERY = 0;
	public static final int RECOVERY_STATE_RECOVERABLE = 1;
	public static final int RECOVERY_STATE_RECOVER = 2;
	public static final int RECOVERY_STATE_END = 3;
		
	/**
	 * Command constructor
	 * @param beginInstruction - the text after the BEGIN
	 */
	public BeginCommand (String beginInstruction) {
		this.beginInstruction = beginInstruction;
	}

	/**
	 * Command constructor
	 * @param beginLine - the complete line that makes up the begin command
	 * @param beginInstruction - the text after the BEGIN
	 * @param recoveryState - the recovery state of the command
	 */
	public BeginCommand (String beginLine, String beginInstruction, int recoveryState) {
		this.beginLine = beginLine;
		this.beginInstruction = beginInstruction;
		this.recoveryState = recoveryState;
	}

	/**
	 * @return Returns the beginInstruction.
	 */
	public String getBeginInstruction() {
		return beginInstruction;
	}
	/**
	 * @param beginInstruction The beginInstruction to set.
	 */
	public void setBeginInstruction(String beginInstruction) {
		this.beginInstruction = beginInstruction;
	}
	/**
	 * @return Returns the hasExecutedCommand.
	 */
	public boolean isHasExecutedCommand() {
		return hasExecutedCommand;
	}
	/**
	 * @param hasExecutedCommand The hasExecutedCommand to set.
	 */
	public void setHasExecutedCommand(boolean hasExecutedCommand) {
		this.hasExecutedCommand = hasExecutedCommand;
	}
	/**
	 * @return Returns the recoveryState.
	 */
	public int getRecoveryState() {
		return recoveryState;
	}
	/**
	 * @param recoveryState The recoveryState to set.
	 */
	public void setRecoveryState(int recoveryState) {
		this.recoveryState = recoveryState;
	}

	/**
	 * @return Returns the beginLine.
	 */
	public String getBeginLine() {
		return beginLine;
	}
	/**
	 * @param beginLine The beginLine to set.
	 */
	public void setBeginLine(String beginLine) {
		this.beginLine = beginLine;
	}
	
	
}
