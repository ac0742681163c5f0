package de.lorvenix.gba.push;

/**
 * A command received by push, addressed to a component
 */
public class PushCommand {
    private String command;
    private String componentId;

    public PushCommand(String command, String componentId) {
        this.command = command;
        this.componentId = componentId;
    }

    public String getCommand() {
        return command;
    }

    public String getComponentId() {
        return componentId;
    }
}
