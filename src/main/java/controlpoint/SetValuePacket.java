/*
 * Response packet that carries a single ParameterType value, exposed by getValue and shown in
 * brackets by toString.
 */
package controlpoint;

import app.fitness.machine.ParameterType;

public class SetValuePacket extends CccprPacket {

    private ParameterType value;

    public SetValuePacket() {
    }

    public ParameterType getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "GCCCPR_SetValuePacket [" + value + "]";
    }
}
