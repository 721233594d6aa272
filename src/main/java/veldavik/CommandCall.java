package veldavik;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class that's used to execute a script command and also keep track to see if it's using too much time
 * A script timeout is currently defaulted to 30 seconds; a command that runs longer is stopped and gives -1
 */
public class CommandCall {

	private StringBuffer outBuffer;
	private StringBuffer errorBuffer;
	/**
	 * In seconds; the wait loop checks once per second.
	 */
	private int timeout = 30;
	
	public CommandCall(StringBuffer outBuffer, StringBuffer errorBuffer) {
	
		this.outBuffer = outBuffer;
		this.errorBuffer = errorBuffer;
	}

	/**
	 * Execute the given one-line command
	 * @param command
	 * @return int - process return code, -1 when the command ran longer than the timeout
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public int call (String command) 
		throws IOException, InterruptedException {

		return this.call(command, null);
	}

	/**
	 * Execute the given one-line command in the given current directory
	 * @param command
	 * @param currentDirectory - the working directory to use
	 * @return int - process return code, -1 when the command ran longer than the timeout
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public int call (String command, String currentDirectory) 
		throws IOException, InterruptedException {

		Process process = null;
		
		if (null ==  currentDirectory) {
			// Runtime.exec(String) splits the command on whitespace, so an argument containing
			// spaces cannot be passed as one piece.
			process = Runtime.getRuntime().exec(command);
		}
		else {
			process = Runtime.getRuntime().exec(command, null, new File(currentDirectory));
		}
		
		// Close the process input so it does not wait for user input
		process.getOutputStream().close(); 

		// Both streams are drained on their own threads, so a process that fills its output or
		// error pipe is not blocked while this thread waits.
		InputStreamThread out = this.new InputStreamThread(process.getInputStream(), this.outBuffer);
		InputStreamThread err = this.new InputStreamThread(process.getErrorStream(), this.errorBuffer);
	
		Thread outThread = new Thread(out);
		Thread errThread = new Thread(err);
	
		outThread.start();
		errThread.start();
	
		// The check comes before each sleep, so with timeout 30 the process gets about 31 seconds
		// before it is destroyed.
		int seconds = 0;

		while (true) {
			try {
				int exitValue = process.exitValue();
				// Wait for the readers so that all of the output is in the buffers
				outThread.join();
				errThread.join();
				return exitValue;
			}
			catch (IllegalThreadStateException e) {
				// No return code yet!
				if (seconds > timeout) {
					// The reader threads are not joined here, so output may still be appended to
					// the buffers after -1 is returned.
					process.destroy();
					
					return -1;
				}
				else {
					Thread.sleep(1000);
					seconds++;
				}
			}
		}
	}		
	
	/**
	 * Appends each line to the shared buffer, separated by \r\n; the process's own line endings
	 * are not kept. If the buffer already holds text, the first line is also preceded by \r\n. A
	 * read error ends the thread quietly, keeping what was read.
	 */
	public class InputStreamThread implements Runnable {
	
		private InputStream inputStream;
		private StringBuffer outBuffer;
	
		public InputStreamThread(InputStream inputStream, StringBuffer outBuffer) {
			this.inputStream = inputStream;
			this.outBuffer = outBuffer;
		}
	
		public void run() {
			try {
				BufferedReader in = new BufferedReader (new InputStreamReader (this.inputStream));
			
				String str;
				while (((str = in.readLine()) != null)) { 
					if (this.outBuffer.length() > 0) {
						this.outBuffer.append("\r\n");
					}
					this.outBuffer.append(str);
				}
	
				this.inputStream.close();
			}
			catch (IOException ex) {
				try {
					this.inputStream.close();
				}
				catch (IOException ignored) {
					
				}
			}
		}

	}

	/**
	 * @return Returns the timeout.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout The timeout to set.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

}
