package cl.uc.buzz.syncdata;

public enum ChangeAction {

    CREATE(0), UPDATE(1), DELETE(2);

    ChangeAction(int code) {
        this.code = code;
    }

    /** The code attached to the enum action */
    final int code;

    /**
     * Gets a {@link ChangeAction} that corresponds to the given <code>code</code>
     * @param code the action code
     * @return the change directive asociated with the code
     */
    public static ChangeAction fromCode(int code) {
        // Any code other than 0 or 1 maps to DELETE, so out-of-range values are not rejected.
        if (code == 0) {
            return ChangeAction.CREATE;
        } else if (code == 1) {
            return ChangeAction.UPDATE;
        }
        return ChangeAction.DELETE;
    }

}
