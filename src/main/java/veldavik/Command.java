package veldavik;

import java.util.ArrayList;
import java.util.List;

/**
 * A command, made up of the script lines that belong to it.
 */
public class Command {
	private List<String> scriptLines = new ArrayList<String>();
	
	public Command() {
		
	}
	
	/**
	 * Add the given script line to this command
	 * @param line
	 */
	public void addLine (String line) {
		this.scriptLines.add(line);
	}
	
	/**
	 * @return Returns the script.
	 */
	public String getScript() {
		// The separator is added only once the buffer holds text, so leading empty lines vanish:
		// lines "" and "a" give "a". No lines give an empty string.
		StringBuffer scriptBuffer = new StringBuffer();
		
		for (int i = 0; i < this.scriptLines.size(); i++ ) {
			String line = this.scriptLines.get(i);
			
			if (scriptBuffer.length() > 0) {
				scriptBuffer.append("\n");
			}
			
			scriptBuffer.append(line);
		}
		
		return scriptBuffer.toString();
	}
}
