// Stand-in for the Apex compiler's API: a type with its members (also the base of types read back from the index).
package apex.jorje.semantic.symbol.type;

import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;

public class TypeInfo {
  private final String apexName, bytecodeName;
  private final Namespace namespace;
  private final TypeInfo enclosingType;
  private final UnitType unitType;
  private final ModifierGroup modifiers;
  private final CodeUnitDetails details;
  private final List<TypeInfo> typeArguments;
  private final Table<MethodInfo> methods = new Table<>();
  private final Table<FieldInfo> fields = new Table<>();
  private final Parents parents = new Parents();

  public TypeInfo(String apexName, String bytecodeName, @Nullable Namespace namespace, @Nullable TypeInfo enclosingType,
      UnitType unitType, ModifierGroup modifiers, CodeUnitDetails details, List<TypeInfo> typeArguments) {
    this.apexName = apexName;
    this.bytecodeName = bytecodeName;
    this.namespace = namespace == null ? Namespaces.create("") : namespace;
    this.enclosingType = enclosingType;
    this.unitType = unitType;
    this.modifiers = modifiers;
    this.details = details;
    this.typeArguments = typeArguments;
  }

  public TypeInfo(String apexName, String bytecodeName, @Nullable Namespace namespace, @Nullable TypeInfo enclosingType,
      UnitType unitType, ModifierGroup modifiers, boolean apexSourceBased) {
    this(apexName, bytecodeName, namespace, enclosingType, unitType, modifiers,
        new CodeUnitDetails(apexSourceBased, apexName.substring(apexName.lastIndexOf('.') + 1), null, List.of(), null), List.of());
  }

  public String getApexName() { return apexName; }
  public String getBytecodeName() { return bytecodeName; }
  public Namespace getNamespace() { return namespace; }

  @Nullable
  public TypeInfo getEnclosingType() { return enclosingType; }
  public UnitType getUnitType() { return unitType; }
  public ModifierGroup getModifiers() { return modifiers; }
  public CodeUnitDetails getCodeUnitDetails() { return details; }
  public List<TypeInfo> getTypeArguments() { return typeArguments; }
  public Table<MethodInfo> methods() { return methods; }
  public Table<FieldInfo> fields() { return fields; }
  public Parents parents() { return parents; }

  @Override
  public String toString() { return apexName; }

  public static final class Table<T> {
    private final List<T> all = new ArrayList<>();

    public List<T> all() { return all; }
    public void add(T member) { all.add(member); }
  }

  public static final class Parents {
    private TypeInfo superType;
    private List<TypeInfo> interfaces = new ArrayList<>();

    @Nullable
    public TypeInfo superType() { return superType; }
    public List<TypeInfo> immediateInterfaces() { return interfaces; }
    public void setSuperType(@Nullable TypeInfo superType) { this.superType = superType; }
    public void setImmediateInterfaces(List<TypeInfo> interfaces) { this.interfaces = new ArrayList<>(interfaces); }
  }

  public static final class CodeUnitDetails {
    private final boolean apexSourceBased;
    private final String name;
    private final TypeRef superTypeRef;
    private final List<TypeRef> interfaceTypeRefs;
    private final Location loc;

    public CodeUnitDetails(boolean apexSourceBased, String name, @Nullable TypeRef superTypeRef, List<TypeRef> interfaceTypeRefs,
        @Nullable Location loc) {
      this.apexSourceBased = apexSourceBased;
      this.name = name;
      this.superTypeRef = superTypeRef;
      this.interfaceTypeRefs = interfaceTypeRefs;
      this.loc = loc;
    }

    public boolean isApexSourceBased() { return apexSourceBased; }
    public String getName() { return name; }
    public Optional<TypeRef> getSuperTypeRef() { return Optional.ofNullable(superTypeRef); }
    public List<TypeRef> getInterfaceTypeRefs() { return interfaceTypeRefs; }

    @Nullable
    public Location getLoc() { return loc; }
  }
}
