package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.symbol.type.TypeInfo;

/** Finds the class node that declares a type. */
public class InnerUserClassScope {
    private final TypeInfo type;
    /**
     * Set on every match during the walk, so if several classes match, the last one visited stays.
     */
    private UserClass userClass;

    public InnerUserClassScope(TypeInfo type) {
        this.type = type;
    }

    TypeInfo getType() {
        return type;
    }

    void setUserClass(UserClass userClass) {
        this.userClass = userClass;
    }

    /** Null when the walked tree does not declare the type. */
    public UserClass getUserClass() {
        return userClass;
    }
}
