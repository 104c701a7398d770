// Stand-in for the Apex compiler's API: parses sources with apex-parser, builds their trees and symbols and resolves names.
package apex.jorje.semantic.compiler;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.resolver.StandardSymbolResolver;
import apex.jorje.semantic.symbol.resolver.SymbolProvider;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

public class ApexCompiler {
  private static final Map<String, TypeInfo> BUILT_INS = new HashMap<>();

  static {
    for (TypeInfo t : List.of(TypeInfos.OBJECT, TypeInfos.BLOB, TypeInfos.CURRENCY, TypeInfos.ID, TypeInfos.VOID,
        TypeInfos.DECIMAL, TypeInfos.DOUBLE, TypeInfos.LONG, TypeInfos.INTEGER, TypeInfos.BOOLEAN, TypeInfos.STRING,
        TypeInfos.DATE_TIME, TypeInfos.DATE, TypeInfos.LIST, TypeInfos.SET, TypeInfos.MAP, TypeInfos.EXCEPTION,
        TypeInfos.SOBJECT, InternalTypeInfos.ENUM)) {
      BUILT_INS.put(t.getApexName().toLowerCase(), t);
    }
  }

  private final SymbolProvider symbolProvider;
  private final StandardSymbolResolver resolver = new StandardSymbolResolver(this);
  final Map<String, TypeInfo> batch = new HashMap<>();
  private final Map<String, Optional<TypeInfo>> provided = new HashMap<>();
  private final Map<String, TypeInfo> derived = new HashMap<>();
  Consumer<String> unresolved = n -> {};

  public ApexCompiler(@Nullable SymbolProvider symbolProvider) {
    this.symbolProvider = symbolProvider;
  }

  public synchronized List<CodeUnit> compile(List<SourceFile> sources, @Nullable AstVisitor<AdditionalPassScope> visitor,
      boolean collectErrors) {
    batch.clear();
    provided.clear();
    derived.clear();
    List<Builder> builders = sources.stream().map(s -> new Builder(this, s)).collect(Collectors.toList());
    builders.forEach(b -> run(b, b::members));
    builders.forEach(b -> run(b, b::bodies));
    unresolved = n -> {};
    List<CodeUnit> units = new ArrayList<>();
    for (Builder b : builders) {
      List<String> errors = new ArrayList<>(b.parseErrors);
      if (collectErrors) errors.addAll(b.typeErrors);
      units.add(new CodeUnit(b.source, b.root(), errors));
    }
    if (visitor != null) units.forEach(u -> u.additionalValidate(visitor));
    return units;
  }

  private void run(Builder b, Runnable pass) {
    unresolved = b.typeErrors::add;
    try {
      pass.run();
    } catch (RuntimeException e) {
      b.parseErrors.add("Internal error: " + e);
    }
  }

  @Nullable
  public synchronized TypeInfo lookupTypeInfo(@Nullable TypeInfo referencingType, String typeName) {
    Consumer<String> saved = unresolved;
    unresolved = n -> {};
    try {
      return resolve(referencingType, parse(typeName.replace(" ", ""), new int[1]), false);
    } finally {
      unresolved = saved;
    }
  }

  private static TypeRef parse(String s, int[] p) {
    int start = p[0];
    while (p[0] < s.length() && "<>,[".indexOf(s.charAt(p[0])) < 0) {
      p[0]++;
    }
    List<Identifier> names = new ArrayList<>();
    for (String n : s.substring(start, p[0]).split("\\.")) names.add(new Identifier(n, null));
    List<TypeRef> args = new ArrayList<>();
    if (p[0] < s.length() && s.charAt(p[0]) == '<') {
      do {
        p[0]++;
        args.add(parse(s, p));
      } while (p[0] < s.length() && s.charAt(p[0]) == ',');
      p[0]++;
    }
    TypeRef r = new TypeRefs.ClassTypeRef(names, args);
    for (; p[0] + 1 < s.length() && s.charAt(p[0]) == '['; p[0] += 2) r = new TypeRefs.ArrayTypeRef(r);
    return r;
  }

  @Nullable
  TypeInfo resolve(@Nullable TypeInfo from, TypeRef ref, boolean placeholder) {
    if (ref instanceof TypeRefs.ArrayTypeRef) {
      TypeInfo held = resolve(from, ((TypeRefs.ArrayTypeRef) ref).getHeldType(), placeholder);
      return held == null ? null : parameterize(TypeInfos.LIST, List.of(held));
    }
    if (ref.getNames().isEmpty()) return null;
    String name = ref.getNames().stream().map(Identifier::getValue).collect(Collectors.joining("."));
    TypeInfo t = lookupName(from, name);
    if (t == null) {
      unresolved.accept("Invalid type: " + name);
      if (!placeholder) return null;
      t = derived.computeIfAbsent(name.toLowerCase(),
          k -> new TypeInfo(name, name, null, null, UnitType.CLASS, ModifierGroup.of(List.of()), false));
    }
    // Type arguments are kept only on List, Set and Map; any other type written with arguments,
    // such as Iterable<String>, resolves to its bare type here, while the Apex compiler keeps the
    // parameterized type.
    if (ref.getTypeArguments().isEmpty() || t != TypeInfos.LIST && t != TypeInfos.SET && t != TypeInfos.MAP) return t;
    List<TypeInfo> args = new ArrayList<>();
    for (TypeRef a : ref.getTypeArguments()) {
      TypeInfo at = resolve(from, a, placeholder);
      if (at == null) return null;
      args.add(at);
    }
    return parameterize(t, args);
  }

  private TypeInfo parameterize(TypeInfo base, List<TypeInfo> args) {
    String name = base.getApexName() + args.stream().map(TypeInfo::getApexName).collect(Collectors.joining(",", "<", ">"));
    return derived.computeIfAbsent(name.toLowerCase(), k -> new TypeInfo(name, name, null, null, UnitType.CLASS,
        base.getModifiers(), new TypeInfo.CodeUnitDetails(false, base.getApexName(), null, List.of(), null), args));
  }

  @Nullable
  TypeInfo lookupName(@Nullable TypeInfo from, String name) {
    String lower = name.toLowerCase();
    TypeInfo t = BUILT_INS.get(lower.startsWith("system.") ? lower.substring(7) : lower);
    if (t != null) return t;
    List<String> candidates = new ArrayList<>();
    for (TypeInfo e = from; e != null; e = e.getEnclosingType()) candidates.add(e.getApexName() + "." + name);
    String ns = from == null ? "" : from.getNamespace().getGlobal();
    if (!ns.isEmpty()) candidates.add(ns + "." + name);
    candidates.add(name);
    candidates.add("System." + name);
    for (String c : candidates) {
      t = batch.get(c.toLowerCase());
      if (t != null) return t;
    }
    for (String c : candidates) {
      Optional<TypeInfo> found = provided.get(c.toLowerCase());
      if (found == null) {
        found = Optional.ofNullable(symbolProvider == null ? null : symbolProvider.find(resolver, c));
        provided.put(c.toLowerCase(), found);
      }
      if (found.isPresent()) return found.get();
    }
    return null;
  }
}
