// Stand-in for the Apex compiler's API: one source to compile (known name = URI string).
package apex.jorje.semantic.compiler;

public final class SourceFile {
  private final String knownName, body;
  private final Namespace namespace;

  private SourceFile(String knownName, String body, Namespace namespace) {
    this.knownName = knownName;
    this.body = body;
    this.namespace = namespace;
  }

  public static Builder builder() { return new Builder(); }
  public String getKnownName() { return knownName; }
  public String getBody() { return body; }
  public Namespace getNamespace() { return namespace; }

  public static final class Builder {
    private String knownName = "", body = "";
    private Namespace namespace = Namespaces.create("");

    public Builder setKnownName(String knownName) { this.knownName = knownName; return this; }
    public Builder setBody(String body) { this.body = body; return this; }
    public Builder setNamespace(Namespace namespace) { this.namespace = namespace; return this; }
    public SourceFile build() { return new SourceFile(knownName, body, namespace); }
  }
}
