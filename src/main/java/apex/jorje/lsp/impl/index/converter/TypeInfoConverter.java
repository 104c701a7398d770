/*
 * Maps compiler TypeInfos to index nodes: addType creates an ApexType node in the bound resource
 * file, then child nodes for each implemented interface, field and method, with parameters under
 * their method. References to types are stored as ApexTypeIds obtained through an ApexIndex over
 * the same Nd; member, return and parameter types are stored as Apex name strings.
 */
package apex.jorje.lsp.impl.index.converter;

import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexClassInterfaceJunction;
import apex.jorje.lsp.impl.index.node.ApexField;
import apex.jorje.lsp.impl.index.node.ApexMethod;
import apex.jorje.lsp.impl.index.node.ApexMethodParameter;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.index.node.SObjectField;
import apex.jorje.lsp.impl.symbols.ApexStandardTypeInfos;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.UnitType;

import javax.annotation.Nullable;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.jdt.internal.core.nd.db.Database;

/**
 * Writes TypeInfos into one resource file: the type with its id, unit type, modifiers, parent,
 * interfaces, fields, properties and methods. The caller holds the index write lock.
 */
public class TypeInfoConverter {
  /** Resource files of types that come from no source (the prelude's built-ins) start with this. */
  private static final String BUILT_IN_SCHEME = "memory:";

  private final ApexResourceFile resourceFile;
  private final Nd nd;
  private final ApexIndex apexIndex;

  public TypeInfoConverter(ApexResourceFile resourceFile) {
    this.resourceFile = resourceFile;
    this.nd = resourceFile.getNd();
    // The index is opened on the resource file's own Nd, starting at Database.DATA_AREA_OFFSET, so
    // the type ids it returns live in the same database.
    this.apexIndex = new ApexIndex(nd, Database.DATA_AREA_OFFSET);
  }

  public ApexType addType(TypeInfo type) {
    // Non-SObject default: fields become ApexField nodes.
    return addType(type, false);
  }

  public ApexType addType(TypeInfo type, boolean isSObject) {
    ApexType apexType = new ApexType(nd, resourceFile, typeId(type));
    apexType.setUnitType(type.getUnitType().name());
    apexType.setModifiers(modifiers(type.getModifiers()));
    if (type.getEnclosingType() != null) {
      apexType.setEnclosingType(type.getEnclosingType().getApexName());
    }

    // A type with no superclass gets APEX_OBJECT as its parent, except triggers, APEX_OBJECT
    // itself (which would otherwise be its own parent) and types in memory: files. Example: class
    // Foo with no extends, read from a source file, gets Object's id; the same class in a memory:
    // file gets no super type.
    TypeInfo superType = type.parents().superType();
    if (superType == null
        && type.getUnitType() != UnitType.TRIGGER
        && !TypeInfoEquivalence.isEquivalent(type, ApexStandardTypeInfos.APEX_OBJECT)
        && !resourceFile.getFilename().getString().startsWith(BUILT_IN_SCHEME)) {
      superType = ApexStandardTypeInfos.APEX_OBJECT;
    }
    if (superType != null) {
      apexType.setSuperTypeId(typeId(superType));
    }
    // One junction node per interface from immediateInterfaces, each also linked into that
    // interface id's list of implementers.
    for (TypeInfo implemented : type.parents().immediateInterfaces()) {
      new ApexClassInterfaceJunction(nd, apexType, typeId(implemented));
    }

    for (FieldInfo field : type.fields().all()) {
      String memberType = field.getMemberType().name();
      String modifiers = modifiers(field.getModifiers());
      if (isSObject) {
        new SObjectField(nd, apexType, field.getName(), typeName(field.getType()), modifiers, memberType);
      } else {
        new ApexField(nd, apexType, field.getName(), typeName(field.getType()), modifiers, memberType);
      }
    }

    for (MethodInfo method : type.methods().all()) {
      // Bits are combined: a user-written constructor gets 1, a generated constructor 3, a
      // generated method 2 and an ordinary method 0.
      int flags = (method.isConstructor() ? ApexMethod.FLG_CONSTRUCTOR : 0)
          | (method.getGenerated().isUserDefined() ? 0 : ApexMethod.FLG_GENERATED);
      ApexMethod apexMethod = new ApexMethod(nd, apexType, method.getName(),
          typeName(method.getReturnType()), modifiers(method.getModifiers()), flags);
      for (Parameter parameter : method.getParameters()) {
        new ApexMethodParameter(nd, apexMethod, parameter.getName(), typeName(parameter.getType()));
      }
    }
    return apexType;
  }

  private ApexTypeId typeId(TypeInfo type) {
    return apexIndex.getOrCreateApexTypeId(type.getNamespace(), type.getApexName(), type.getBytecodeName());
  }

  private static String typeName(@Nullable TypeInfo type) {
    // A null type is stored as the name Object.
    return type == null ? "Object" : type.getApexName();
  }

  private static String modifiers(ModifierGroup modifiers) {
    // Names are joined by commas, so public and static give "public,static", and an empty group
    // gives "".
    return String.join(",", modifiers.getNames());
  }
}
