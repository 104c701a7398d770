/*
 * Rebuilds compiler TypeInfo objects from index records in two steps, each under the index read
 * lock. build() reads the type id and its declaring type and makes a bare type with its enclosing
 * type. resolve() then adds the super type, interfaces, fields and methods, and buildResolved()
 * runs the two in that order. Every stored type name is turned back into a TypeInfo through the
 * compiler's symbol resolver. A per-builder cache keyed by lower-case name means each name is
 * looked up once.
 */
package apex.jorje.lsp.impl.index.symbol;

import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexClassInterfaceJunction;
import apex.jorje.lsp.impl.index.node.ApexField;
import apex.jorje.lsp.impl.index.node.ApexMethod;
import apex.jorje.lsp.impl.index.node.ApexMethodParameter;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.symbols.ApexStandardTypeInfos;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.resolver.StandardSymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;

import com.google.common.base.Splitter;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.jdt.internal.core.nd.db.IString;

/** A type read back from the index; its member and parent type names are resolved through the compiler. */
public class VirtualStandardTypeInfo extends TypeInfo {
  /** Resource files of workspace sources start with this (ApexIndexer.USER_DEFINED_TYPES_SCHEME). */
  private static final String USER_FILE_SCHEME = "file:///";

  private VirtualStandardTypeInfo(String apexName, String bytecodeName, String namespace,
      @Nullable TypeInfo enclosingType, UnitType unitType, ModifierGroup modifiers, boolean apexSourceBased) {
    // The namespace string becomes a compiler namespace; the last flag tells whether the type came
    // from workspace source.
    super(apexName, bytecodeName, Namespaces.create(namespace), enclosingType, unitType, modifiers, apexSourceBased);
  }

  static ModifierGroup modifiers(IString names) {
    // Empty pieces are dropped, so an empty stored string gives an empty group, while
    // "public,virtual" gives two names.
    return ModifierGroup.of(Splitter.on(',').omitEmptyStrings().splitToList(names.getString()));
  }

  public static class Builder {
    private final StandardSymbolResolver symbols;
    private final Provider<ApexIndex> apexIndexProvider;
    /**
     * Keyed by lower-case name, so "Account" and "account" share one lookup and one TypeInfo
     * within this builder.
     */
    private final Map<String, TypeInfo> resolved = new HashMap<>();
    /**
     * Must be set before build or resolve is called; both read it without a null check.
     */
    private ApexTypeId typeId;

    public Builder(StandardSymbolResolver symbols, Provider<ApexIndex> apexIndexProvider) {
      this.symbols = symbols;
      this.apexIndexProvider = apexIndexProvider;
    }

    public Builder setApexTypeId(ApexTypeId typeId) {
      this.typeId = typeId;
      return this;
    }

    /**
     * The type and its enclosing type, without parents and members (see {@link #resolve}). An id that
     * no indexed type declares (a super type that is not indexed) gives a bare class.
     */
    public VirtualStandardTypeInfo build() {
      // The read lock covers every database read and is released when the try ends, even on an
      // exception.
      try (IReader ignored = apexIndexProvider.get().getNd().acquireReadLock()) {
        ApexType type = typeId.getType();
        // An empty enclosing name means top level, and the enclosing type is then null.
        String enclosing = type == null ? "" : type.getEnclosingType().getString();
        return new VirtualStandardTypeInfo(
            typeId.getApexName().getString(),
            typeId.getBytecodeName().getString(),
            typeId.getApexNamespace().getString(),
            enclosing.isEmpty() ? null : resolveType(enclosing),
            type == null ? UnitType.CLASS : UnitType.valueOf(type.getUnitType().getString()),
            type == null ? ModifierGroup.of(List.of()) : modifiers(type.getModifiers()),
            type != null && type.getResourceFile().getFilename().getString().startsWith(USER_FILE_SCHEME));
      }
    }

    /** Fills in the parents, fields and methods of a type made by {@link #build()}. */
    public VirtualStandardTypeInfo resolve(VirtualStandardTypeInfo result) {
      try (IReader ignored = apexIndexProvider.get().getNd().acquireReadLock()) {
        // The declaring type is read again because build released its lock. An id that no type
        // declares returns the bare type unchanged.
        ApexType type = typeId.getType();
        if (type == null) {
          return result;
        }
        ApexTypeId superTypeId = type.getSuperTypeId();
        if (superTypeId != null) {
          String superName = superTypeId.getApexName().getString();
          // A super type whose name matches the Apex object root, compared without case, is not
          // set, so such a type keeps no explicit super type.
          if (!superName.equalsIgnoreCase(ApexStandardTypeInfos.APEX_OBJECT.getApexName())) {
            result.parents().setSuperType(resolveType(superName));
          }
        }
        List<TypeInfo> interfaces = new ArrayList<>();
        for (ApexClassInterfaceJunction junction : type.getInterfaces()) {
          interfaces.add(resolveType(junction.getInterface().getApexName().getString()));
        }
        // Interfaces are resolved in child order and replace any immediate interfaces already set.
        result.parents().setImmediateInterfaces(interfaces);

        for (ApexField field : type.getFields()) {
          // The stored member type must be a Member.Type constant name; any other string makes
          // valueOf throw.
          result.fields().add(new FieldInfo(result, field.getName().getString(),
              resolveType(field.getTypeName().getString()), modifiers(field.getModifiers()),
              Member.Type.valueOf(field.getMemberType().getString()), null));
        }
        for (ApexMethod method : type.getMethods()) {
          List<Parameter> parameters = new ArrayList<>();
          for (ApexMethodParameter parameter : method.getParameters()) {
            parameters.add(new Parameter(parameter.getName().getString(),
                resolveType(parameter.getTypeName().getString())));
          }
          // Both method flags come from stored bits: FLG_CONSTRUCTOR marks a constructor, and a
          // method without FLG_GENERATED is treated as user code.
          result.methods().add(new MethodInfo(result, method.getName().getString(),
              resolveType(method.getReturnTypeName().getString()), parameters,
              modifiers(method.getModifiers()), method.hasFlag(ApexMethod.FLG_CONSTRUCTOR),
              method.hasFlag(ApexMethod.FLG_GENERATED) ? MethodInfo.Generated.GENERATED : MethodInfo.Generated.USER,
              null));
        }
      }
      return result;
    }

    public VirtualStandardTypeInfo buildResolved() {
      return resolve(build());
    }

    /** A stored Apex name back to a type; a name that no longer resolves becomes a placeholder of that name. */
    private TypeInfo resolveType(String apexName) {
      // The key is lower case, but the lookup uses the name as stored. A name the resolver cannot
      // find becomes a CLASS placeholder with that name as both its Apex and bytecode name and no
      // namespace. The placeholder is cached too, so later uses of that name get the same object.
      return resolved.computeIfAbsent(apexName.toLowerCase(), key -> {
        TypeInfo found = symbols.lookupTypeInfo(null, apexName);
        return found != null
            ? found
            : new TypeInfo(apexName, apexName, null, null, UnitType.CLASS, ModifierGroup.of(List.of()), false);
      });
    }
  }
}
