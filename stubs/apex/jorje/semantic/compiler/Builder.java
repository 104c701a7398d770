// Stand-in for the Apex compiler's API: builds one source's tree and symbols from apex-parser's tree, resolving names.
package apex.jorje.semantic.compiler;

import static apex.jorje.semantic.ast.expression.IdentifierContext.*;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs.ArrayTypeRef;
import apex.jorje.data.ast.TypeRefs.ClassTypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.compilation.*;
import apex.jorje.semantic.ast.expression.*;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.statement.*;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.naming.TypeNameFactory;
import apex.jorje.semantic.symbol.type.naming.TypeNameUtil;
import io.github.apexdevtools.apexparser.ApexLexer;
import io.github.apexdevtools.apexparser.ApexParser;
import io.github.apexdevtools.apexparser.ApexParser.*;
import io.github.apexdevtools.apexparser.CaseInsensitiveInputStream;
import java.util.*;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

final class Builder {
  private static final Pattern TRIGGER =
      Pattern.compile("^(\\s|//[^\\n]*|/\\*(?s:.*?)\\*/)*trigger\\b", Pattern.CASE_INSENSITIVE);
  private static final TypeRef NO_TYPE = new ClassTypeRef(List.of(), List.of());
  private static final ModifierGroup NONE_MODS = ModifierGroup.of(List.of());

  private record Decl(ParserRuleContext ctx, TypeInfo type, Compilation node) {}

  final SourceFile source;
  final List<String> parseErrors = new ArrayList<>(), typeErrors = new ArrayList<>();
  private final ApexCompiler c;
  private final boolean sourceBased;
  private final List<Decl> decls = new ArrayList<>();
  private final Map<ParserRuleContext, Compilation> nodes = new HashMap<>();
  private final List<Runnable> bodies = new ArrayList<>();
  private final Deque<Map<String, LocalInfo>> scopes = new ArrayDeque<>();
  private Compilation root;
  private TypeInfo cur;

  @SuppressWarnings("deprecation")
  Builder(ApexCompiler c, SourceFile source) {
    this.c = c;
    this.source = source;
    sourceBased = !source.getKnownName().startsWith("jar:");
    ApexLexer lexer = new ApexLexer(new CaseInsensitiveInputStream(new ANTLRInputStream(source.getBody())));
    ApexParser parser = new ApexParser(new CommonTokenStream(lexer));
    BaseErrorListener errors = new BaseErrorListener() {
      @Override
      public void syntaxError(Recognizer<?, ?> r, Object o, int line, int col, String msg, RecognitionException e) {
        parseErrors.add(line + ":" + (col + 1) + " " + msg.replaceAll(" expecting .*", ""));
      }
    };
    lexer.removeErrorListeners();
    lexer.addErrorListener(errors);
    parser.removeErrorListeners();
    parser.addErrorListener(errors);
    try {
      if (source.getKnownName().toLowerCase().endsWith(".trigger") || TRIGGER.matcher(source.getBody()).find()) {
        TriggerUnitContext u = parser.triggerUnit();
        TypeInfo t = newType(u.id(0), UnitType.TRIGGER, null, NONE_MODS, null, List.of());
        decls.add(new Decl(u, t, null));
        for (TriggerBlockMemberContext m : u.triggerBlock().triggerBlockMember()) {
          if (m.triggerMemberDeclaration() != null) declare(m.triggerMemberDeclaration(), m.modifier(), t);
        }
      } else {
        TypeDeclarationContext d = parser.compilationUnit().typeDeclaration();
        root = d == null ? null : declare(d, d.modifier(), null);
      }
    } catch (RuntimeException e) {
      parseErrors.add("Internal error: " + e);
    }
  }

  Compilation root() {
    if (root == null) {
      String n = source.getKnownName().replaceAll(".*/|\\..*", "");
      TypeInfo t = new TypeInfo(n, n, source.getNamespace(), null, UnitType.CLASS, NONE_MODS, sourceBased);
      root = new UserClass(new Location(1, 1, 0, 0), t, new ModifierNode(NONE_MODS));
    }
    return root;
  }

  // Pass 1: the declared types, registered in the batch.
  private Compilation declare(ParserRuleContext holder, List<ModifierContext> mods, TypeInfo outer) {
    ParserRuleContext d = Stream.of(ClassDeclarationContext.class, InterfaceDeclarationContext.class, EnumDeclarationContext.class)
        .map(k -> (ParserRuleContext) holder.getRuleContext(k, 0)).filter(Objects::nonNull).findFirst().orElse(null);
    if (d == null || d.getRuleContext(IdContext.class, 0) == null) return null;
    TypeRef sup = null;
    List<TypeRef> ifs = List.of();
    List<ClassBodyDeclarationContext> members = List.of();
    UnitType u = UnitType.ENUM;
    if (d instanceof ClassDeclarationContext cd) {
      u = UnitType.CLASS;
      sup = cd.typeRef() == null ? null : typeRef(cd.typeRef());
      ifs = cd.typeList() == null ? List.of() : typeList(cd.typeList());
      members = cd.classBody().classBodyDeclaration();
    } else if (d instanceof InterfaceDeclarationContext id) {
      u = UnitType.INTERFACE;
      ifs = id.typeList() == null ? List.of() : typeList(id.typeList());
    }
    IdContext id = d.getRuleContext(IdContext.class, 0);
    TypeInfo t = newType(id, u, outer, modifiers(mods), sup, ifs);
    ModifierNode mn = new ModifierNode(t.getModifiers());
    Compilation n = u == UnitType.CLASS ? new UserClass(loc(id), t, mn)
        : u == UnitType.INTERFACE ? new UserInterface(loc(id), t, mn) : new UserEnum(loc(id), t, mn);
    decls.add(new Decl(d, t, n));
    nodes.put(d, n);
    if (d instanceof EnumDeclarationContext ed && ed.enumConstants() != null) {
      ModifierGroup mg = ModifierGroup.of(List.of("public", "static"));
      for (IdContext e : ed.enumConstants().id()) t.fields().add(new FieldInfo(t, e.getText(), t, mg, Member.Type.FIELD, loc(e)));
    }
    for (ClassBodyDeclarationContext m : members) {
      if (m.memberDeclaration() != null) declare(m.memberDeclaration(), m.modifier(), t);
    }
    return n;
  }

  private TypeInfo newType(IdContext id, UnitType u, TypeInfo outer, ModifierGroup mods, TypeRef sup, List<TypeRef> ifs) {
    String name = id.getText();
    Namespace ns = source.getNamespace();
    TypeInfo t = new TypeInfo(TypeNameFactory.createApexName(ns, outer, u, name), TypeNameFactory.createBytecodeName(ns, outer, u, name),
        ns, outer, u, mods, new TypeInfo.CodeUnitDetails(sourceBased, name, sup, ifs, loc(id)), List.of());
    c.batch.putIfAbsent(t.getApexName().toLowerCase(), t);
    return t;
  }

  // Pass 2: parents and members of every declared type.
  void members() {
    for (Decl d : decls) {
      TypeInfo t = cur = d.type;
      Compilation n = d.node;
      TypeInfo.CodeUnitDetails det = t.getCodeUnitDetails();
      det.getSuperTypeRef().ifPresent(r -> t.parents().setSuperType(type(r)));
      t.parents().setImmediateInterfaces(det.getInterfaceTypeRefs().stream().map(this::type).toList());
      if (d.ctx instanceof TriggerUnitContext u) {
        List<Identifier> target = u.id().stream().skip(1).map(this::ident).toList();
        n = root = new UserTrigger(det.getLoc(), t, new ModifierNode(NONE_MODS), target, type(new ClassTypeRef(target, List.of())));
        List<TriggerBlockMemberContext> statements = new ArrayList<>();
        for (TriggerBlockMemberContext m : u.triggerBlock().triggerBlockMember()) {
          if (m.triggerMemberDeclaration() != null && m.triggerMemberDeclaration().fieldDeclaration() == null) {
            member(m.triggerMemberDeclaration(), m.modifier(), n);
          } else {
            statements.add(m);
          }
        }
        // The trigger body runs as one block: its variables are locals.
        Compilation trigger = n;
        later(t, () -> scoped(() -> {
          for (TriggerBlockMemberContext m : statements) {
            FieldDeclarationContext fd = m.statement() == null ? m.triggerMemberDeclaration().fieldDeclaration() : null;
            add(trigger, () -> fd == null ? stmt(m.statement())
                : locals(fd.typeRef(), fd.variableDeclarators(), m.modifier(), new Statement(loc(m))));
          }
          return null;
        }));
      } else if (d.ctx instanceof ClassDeclarationContext cd) {
        Compilation owner = n;
        for (ClassBodyDeclarationContext b : cd.classBody().classBodyDeclaration()) {
          if (b.memberDeclaration() != null) {
            member(b.memberDeclaration(), b.modifier(), n);
          } else if (b.block() != null) {
            later(t, () -> add(owner, () -> block(b.block())));
          }
        }
        List<List<Parameter>> generated = new ArrayList<>();
        if (TypeNameUtil.isException(det.getName())) {
          // Apex gives every exception class (its name must end with Exception) these four constructors.
          Parameter message = new Parameter("message", TypeInfos.STRING), cause = new Parameter("cause", TypeInfos.EXCEPTION);
          generated.addAll(List.of(List.of(), List.of(message), List.of(cause), List.of(message, cause)));
        } else if (t.methods().all().stream().noneMatch(MethodInfo::isConstructor)) {
          generated.add(List.of());
        }
        for (List<Parameter> ps : generated) {
          t.methods().add(new MethodInfo(t, det.getName(), TypeInfos.VOID, ps, ModifierGroup.of(List.of("public")), true,
              MethodInfo.Generated.GENERATED, null));
        }
      } else if (d.ctx instanceof InterfaceDeclarationContext id) {
        for (InterfaceMethodDeclarationContext m : id.interfaceBody().interfaceMethodDeclaration()) {
          method(m.id(), m.formalParameters(), m.typeRef(), null, m.modifier(), n, false);
        }
      }
    }
  }

  private void member(ParserRuleContext m, List<ModifierContext> mods, Compilation owner) {
    TypeInfo t = owner.getDefiningType();
    cur = t;
    ModifierGroup mg = modifiers(mods);
    for (ParserRuleContext k : m.getRuleContexts(ParserRuleContext.class)) {
      if (nodes.containsKey(k)) {
        kid(owner, nodes.get(k));
      } else if (k instanceof MethodDeclarationContext md) {
        method(md.id(), md.formalParameters(), md.typeRef(), md.block(), mods, owner, false);
      } else if (k instanceof ConstructorDeclarationContext cd) {
        method(cd.qualifiedName().id(cd.qualifiedName().id().size() - 1), cd.formalParameters(), null, cd.block(), mods, owner, true);
      } else if (k instanceof FieldDeclarationContext fd) {
        TypeRef r = typeRef(fd.typeRef());
        TypeInfo ft = type(r);
        for (VariableDeclaratorContext v : fd.variableDeclarators().variableDeclarator()) {
          FieldInfo fi = new FieldInfo(t, v.id().getText(), ft, mg, Member.Type.FIELD, loc(v.id()));
          t.fields().add(fi);
          FieldDeclaration n = new FieldDeclaration(loc(v.id()), r, fi);
          r = NO_TYPE;
          kid(n, new VariableExpression(ident(v.id()), fi, NONE));
          kid(owner, n);
          if (v.expression() != null) later(t, () -> add(n, () -> expr(v.expression())));
        }
      } else if (k instanceof PropertyDeclarationContext pd) {
        TypeRef r = typeRef(pd.typeRef());
        FieldInfo fi = new FieldInfo(t, pd.id().getText(), type(r), mg, Member.Type.PROPERTY, loc(pd.id()));
        t.fields().add(fi);
        Property n = new Property(loc(pd.id()), fi);
        kid(n, new FieldDeclaration(loc(pd.id()), r, fi));
        kid(owner, n);
        for (PropertyBlockContext b : pd.propertyBlock()) {
          BlockContext body = b.getter() != null ? b.getter().block() : b.setter() != null ? b.setter().block() : null;
          if (body != null) {
            later(t, () -> add(n, () -> scoped(() -> {
              if (b.setter() != null) declare(new LocalInfo(t, "value", fi.getType(), NONE_MODS, null));
              return block(body);
            })));
          }
        }
      }
    }
  }

  private void method(IdContext id, FormalParametersContext fp, TypeRefContext tr, BlockContext body, List<ModifierContext> mods,
      Compilation owner, boolean ctor) {
    TypeInfo t = owner.getDefiningType();
    TypeRef rr = tr == null ? NO_TYPE : typeRef(tr);
    List<Parameter> ps = new ArrayList<>();
    if (fp.formalParameterList() != null) {
      for (FormalParameterContext f : fp.formalParameterList().formalParameter()) {
        TypeRef r = typeRef(f.typeRef());
        LocalInfo li = new LocalInfo(t, f.id().getText(), type(r), modifiers(f.modifier()), loc(f.id()));
        Parameter p = new Parameter(loc(f.id()), r, li);
        kid(p, new VariableExpression(ident(f.id()), li, NONE));
        ps.add(p);
      }
    }
    MethodInfo mi = new MethodInfo(t, id.getText(), tr == null ? TypeInfos.VOID : type(rr), ps, modifiers(mods), ctor,
        MethodInfo.Generated.USER, loc(id));
    t.methods().add(mi);
    Method n = new Method(loc(id), mi, rr);
    n.getChildren().addAll(ps);
    kid(owner, n);
    if (body != null) {
      later(t, () -> add(n, () -> scoped(() -> {
        ps.forEach(p -> declare(p.getLocalInfo()));
        return block(body);
      })));
    }
  }

  private static void kid(AstNode parent, AstNode child) {
    parent.getChildren().add(child);
  }

  private void later(TypeInfo t, Runnable r) {
    bodies.add(() -> {
      cur = t;
      scopes.clear();
      r.run();
    });
  }

  // Pass 3: bodies and initializers.
  void bodies() {
    bodies.forEach(Runnable::run);
  }

  private void add(AstNode parent, Supplier<AstNode> f) {
    try {
      AstNode n = f.get();
      if (n != null) kid(parent, n);
    } catch (RuntimeException e) {
      // an incomplete parse tree: the part is left out
    }
  }

  private <T> T scoped(Supplier<T> f) {
    scopes.push(new HashMap<>());
    try {
      return f.get();
    } finally {
      scopes.pop();
    }
  }

  private void declare(LocalInfo l) {
    scopes.peek().put(l.getName().toLowerCase(), l);
  }

  private BlockStatement block(BlockContext b) {
    BlockStatement n = new BlockStatement(loc(b));
    scoped(() -> {
      b.statement().forEach(s -> add(n, () -> stmt(s)));
      return n;
    });
    return n;
  }

  private AstNode stmt(StatementContext s) {
    ParseTree k = s.getChild(0);
    if (k instanceof BlockContext b) return block(b);
    Statement n = new Statement(loc(s));
    if (k instanceof TryStatementContext t) {
      add(n, () -> block(t.block()));
      for (CatchClauseContext cc : t.catchClause()) {
        add(n, () -> scoped(() -> {
          TypeRef r = new ClassTypeRef(cc.qualifiedName().id().stream().map(this::ident).toList(), List.of());
          LocalInfo li = new LocalInfo(cur, cc.id().getText(), type(r), modifiers(cc.modifier()), loc(cc.id()));
          return declared(new CatchBlockStatement(loc(cc), r, li), cc.id(), li, cc.block());
        }));
      }
      if (t.finallyBlock() != null) add(n, () -> block(t.finallyBlock().block()));
    } else if (k instanceof SwitchStatementContext w) {
      Expression on = expr(w.expression());
      kid(n, on);
      TypeInfo ot = on.getExpressionType();
      for (WhenControlContext wc : w.whenControl()) {
        WhenValueContext v = wc.whenValue();
        add(n, () -> scoped(() -> {
          if (v.typeRef() != null && v.id() != null) {
            TypeRef r = typeRef(v.typeRef());
            TypeInfo ty = type(r);
            LocalInfo li = new LocalInfo(cur, v.id().getText(), ty, NONE_MODS, loc(v.id()));
            return declared(new TypeWhenBlock(loc(wc), r, li), v.id(), li, wc.block());
          }
          Statement b = new Statement(loc(wc));
          for (WhenLiteralContext l : v.whenLiteral()) {
            boolean constant = l.id() != null && ot != null && ot.getUnitType() == UnitType.ENUM;
            FieldInfo f = constant ? field(ot, l.id().getText(), false) : null;
            if (f != null) kid(b, new WhenCases.IdentifierCase(loc(l.id()), f));
          }
          kid(b, block(wc.block()));
          return b;
        }));
      }
    } else if (k instanceof ForStatementContext) {
      scoped(() -> collect(k, n));
    } else {
      collect(k, n);
    }
    return n;
  }

  private AstNode declared(AstNode n, IdContext id, LocalInfo li, BlockContext body) {
    kid(n, new VariableExpression(ident(id), li, NONE));
    declare(li);
    kid(n, block(body));
    return n;
  }

  private AstNode collect(ParseTree t, AstNode parent) {
    for (int i = 0; i < t.getChildCount(); i++) {
      ParseTree k = t.getChild(i);
      if (k instanceof ExpressionContext e) {
        add(parent, () -> expr(e));
      } else if (k instanceof StatementContext s) {
        add(parent, () -> stmt(s));
      } else if (k instanceof BlockContext b) {
        add(parent, () -> block(b));
      } else if (k instanceof LocalVariableDeclarationContext l) {
        locals(l.typeRef(), l.variableDeclarators(), l.modifier(), parent);
      } else if (k instanceof EnhancedForControlContext f) {
        add(parent, () -> expr(f.expression()));
        TypeRef r = typeRef(f.typeRef());
        kid(parent, local(r, type(r), f.id(), null, NONE_MODS));
      } else if (k instanceof ParserRuleContext) {
        collect(k, parent);
      }
    }
    return parent;
  }

  private AstNode locals(TypeRefContext tr, VariableDeclaratorsContext vs, List<ModifierContext> mods, AstNode parent) {
    TypeRef r = typeRef(tr);
    TypeInfo ty = type(r);
    for (VariableDeclaratorContext v : vs.variableDeclarator()) {
      kid(parent, local(r, ty, v.id(), v.expression(), modifiers(mods)));
      r = NO_TYPE;
    }
    return parent;
  }

  private VariableDeclaration local(TypeRef r, TypeInfo ty, IdContext id, ExpressionContext init, ModifierGroup mg) {
    LocalInfo li = new LocalInfo(cur, id.getText(), ty, mg, loc(id));
    VariableDeclaration n = new VariableDeclaration(loc(id), r, li);
    kid(n, new VariableExpression(ident(id), li, NONE));
    declare(li);
    if (init != null) add(n, () -> expr(init));
    return n;
  }

  private Expression expr(ExpressionContext e) {
    if (e instanceof PrimaryExpressionContext p) {
      return primary(p.primary());
    } else if (e instanceof SubExpressionContext s) {
      return expr(s.expression());
    } else if (e instanceof DotExpressionContext d) {
      return dot(d);
    } else if (e instanceof MethodCallExpressionContext m) {
      MethodCallContext mc = m.methodCall();
      List<Expression> args = args(mc.expressionList());
      Expression n = mc.id() == null ? new Expression(loc(mc), null)
          : new MethodCallExpression(ident(mc.id()), method(cur, mc.id().getText(), args, true), NONE);
      n.getChildren().addAll(args);
      return n;
    } else if (e instanceof NewExpressionContext n) {
      return creator(n.creator());
    } else if (e instanceof CastExpressionContext ce) {
      TypeRef r = typeRef(ce.typeRef());
      return (Expression) collect(ce, new CastExpression(loc(ce.typeRef()), r, c.resolve(cur, r, false)));
    } else if (e instanceof InstanceOfExpressionContext io) {
      TypeRef r = typeRef(io.typeRef());
      return (Expression) collect(io, new InstanceOfExpression(loc(io.typeRef()), r, c.resolve(cur, r, false), TypeInfos.BOOLEAN));
    } else if (e instanceof ArrayExpressionContext a) {
      Expression x = expr(a.expression(0));
      TypeInfo xt = x.getExpressionType();
      Expression n = new Expression(loc(e), xt != null && xt.getTypeArguments().size() == 1 ? xt.getTypeArguments().get(0) : null);
      kid(n, x);
      add(n, () -> expr(a.expression(1)));
      return n;
    }
    // Only these five expression kinds get a type (Boolean), and every other operator expression,
    // arithmetic included, is left with a null type, whereas the Apex compiler gives every
    // expression it accepts a type.
    boolean bool = e instanceof CmpExpressionContext || e instanceof EqualityExpressionContext || e instanceof LogAndExpressionContext
        || e instanceof LogOrExpressionContext || e instanceof NegExpressionContext;
    return (Expression) collect(e, new Expression(loc(e), bool ? TypeInfos.BOOLEAN : null));
  }

  private Expression primary(PrimaryContext p) {
    if (p instanceof IdPrimaryContext ip) return new VariableExpression(ident(ip.id()), variable(ip.id().getText()), NONE);
    TypeInfo t = null;
    if (p instanceof ThisPrimaryContext) {
      t = cur;
    } else if (p instanceof SuperPrimaryContext) {
      t = cur.parents().superType();
    } else if (p instanceof LiteralPrimaryContext lp) {
      LiteralContext l = lp.literal();
      t = l.IntegerLiteral() != null ? TypeInfos.INTEGER : l.LongLiteral() != null ? TypeInfos.LONG
          : l.NumberLiteral() != null ? TypeInfos.DECIMAL : l.StringLiteral() != null ? TypeInfos.STRING
          : l.BooleanLiteral() != null ? TypeInfos.BOOLEAN : null;
    }
    return (Expression) collect(p, new Expression(loc(p), t));
  }

  private Expression dot(DotExpressionContext d) {
    ExpressionContext q = d.expression();
    PrimaryContext qp = q instanceof PrimaryExpressionContext pe ? pe.primary() : null;
    boolean isThis = qp instanceof ThisPrimaryContext, isSuper = qp instanceof SuperPrimaryContext;
    List<ParserRuleContext> names = names(q);
    DotMethodCallContext mc = d.dotMethodCall();
    if (mc == null && names != null) {
      names.add(d.anyId());
      return reference(names, false);
    }
    Identifier id = ident(mc == null ? d.anyId() : mc.anyId());
    Expression qn = names != null ? reference(names, true) : expr(q);
    TypeInfo qt = qn.getExpressionType();
    Expression n;
    if (mc == null) {
      n = new VariableExpression(id, field(qt, id.getValue(), false), isThis ? THIS : isSuper ? SUPER : EXPRESSION);
    } else {
      List<Expression> args = args(mc.expressionList());
      MethodInfo m = method(qt, id.getValue(), args, false);
      n = isThis ? new ThisMethodCallExpression(id, m) : isSuper ? new SuperMethodCallExpression(id, m)
          : new MethodCallExpression(id, m, names == null ? EXPRESSION
              : qn instanceof ReferenceExpression r && r.getVariables().isEmpty() ? TYPE : VARIABLE);
      n.getChildren().addAll(args);
    }
    if (!isThis && !isSuper || mc == null) n.getChildren().add(0, qn);
    return n;
  }

  private List<ParserRuleContext> names(ExpressionContext e) {
    if (e instanceof PrimaryExpressionContext p && p.primary() instanceof IdPrimaryContext ip) {
      return new ArrayList<>(List.of(ip.id()));
    }
    List<ParserRuleContext> l = e instanceof DotExpressionContext d && d.anyId() != null ? names(d.expression()) : null;
    if (l != null) l.add(((DotExpressionContext) e).anyId());
    return l;
  }

  private Expression reference(List<ParserRuleContext> names, boolean qualifier) {
    List<Identifier> ids = names.stream().map(this::ident).toList();
    List<Variable> vars = new ArrayList<>();
    TypeInfo prefix = null, t;
    int k = 1;
    String name = ids.get(0).getValue();
    Variable v = variable(name);
    if (v != null && (v.getName().equals(name) || c.lookupName(cur, name) == null)) {
      vars.add(v);
      t = v.getType();
    } else {
      for (k = Math.min(qualifier ? ids.size() : ids.size() - 1, 4); k > 0 && prefix == null; k--) {
        prefix = c.lookupName(cur, String.join(".", ids.subList(0, k).stream().map(Identifier::getValue).toList()));
      }
      k = prefix == null ? 0 : k + 1;
      t = prefix;
    }
    for (FieldInfo f; k < ids.size() && t != null && (f = field(t, ids.get(k).getValue(), false)) != null; k++) {
      vars.add(f);
      t = f.getType();
    }
    if (k == 0 || k == ids.size()) {
      return new ReferenceExpression(span(ids, ids.size()), ids, vars, prefix, k == 0 ? null : t);
    }
    // The names after the first unresolved one follow the resolved part as names after an expression.
    Expression n = vars.size() == 1 && prefix == null ? new VariableExpression(ids.get(0), v, NONE)
        : new ReferenceExpression(span(ids, k), ids.subList(0, k), vars, prefix, t);
    for (; k < ids.size(); k++) {
      Expression q = n;
      n = new VariableExpression(ids.get(k), null, EXPRESSION);
      kid(n, q);
    }
    return n;
  }

  private static Location span(List<Identifier> ids, int k) {
    Location a = ids.get(0).getLoc(), b = ids.get(k - 1).getLoc();
    return new Location(a.getLine(), a.getColumn(), a.getStartIndex(), b.getEndIndex());
  }


  private Expression creator(CreatorContext cr) {
    List<Identifier> ids = new ArrayList<>();
    List<TypeRef> targs = List.of();
    for (IdCreatedNamePairContext p : cr.createdName().idCreatedNamePair()) {
      ids.add(ident(p.anyId()));
      targs = p.typeList() == null ? targs : typeList(p.typeList());
    }
    TypeRef r = new ClassTypeRef(ids, targs);
    Location l = ids.get(ids.size() - 1).getLoc();
    ArrayCreatorRestContext ar = cr.arrayCreatorRest();
    if (ar != null) {
      r = new ArrayTypeRef(r);
      TypeInfo ty = c.resolve(cur, r, false);
      return (Expression) collect(ar, ar.arrayInitializer() != null ? new NewListLiteralExpression(l, r, ty) : new NewListInitExpression(l, r, ty));
    }
    TypeInfo ty = c.resolve(cur, r, false);
    boolean init = cr.classCreatorRest() != null;
    Expression n = switch (ids.size() == 1 ? ids.get(0).getValue().toLowerCase() : "") {
      case "list" -> init ? new NewListInitExpression(l, r, ty) : new NewListLiteralExpression(l, r, ty);
      case "set" -> init ? new NewSetInitExpression(l, r, ty) : new NewSetLiteralExpression(l, r, ty);
      case "map" -> init ? new NewMapInitExpression(l, r, ty) : new NewMapLiteralExpression(l, r, ty);
      default -> null;
    };
    if (n != null) return (Expression) collect(cr, n);
    List<Expression> args = init ? args(cr.classCreatorRest().arguments().expressionList()) : List.of();
    n = new NewObjectExpression(l, r, ty, ty == null ? null
        : best(ty.methods().all().stream().filter(MethodInfo::isConstructor), args));
    // The qualifying names of new Outer.Inner() name the enclosing types, as in a declaration.
    TypeInfo outer = ty == null ? null : ty.getEnclosingType();
    if (ids.size() > 1) {
      kid(n, new ReferenceExpression(span(ids, ids.size() - 1), ids.subList(0, ids.size() - 1), List.of(), outer, outer));
    }
    n.getChildren().addAll(args);
    return n;
  }

  private List<Expression> args(ExpressionListContext l) {
    return l == null ? new ArrayList<>() : l.expression().stream().map(this::expr).toList();
  }

  private Variable variable(String name) {
    for (Map<String, LocalInfo> s : scopes) {
      LocalInfo l = s.get(name.toLowerCase());
      if (l != null) return l;
    }
    return field(cur, name, true);
  }

  private FieldInfo field(TypeInfo t, String name, boolean enclosing) {
    for (TypeInfo e = t; e != null; e = enclosing ? e.getEnclosingType() : null) {
      for (TypeInfo a : ancestors(e)) {
        for (FieldInfo f : a.fields().all()) {
          if (f.getName().equalsIgnoreCase(name)) return f;
        }
      }
    }
    return null;
  }

  private MethodInfo method(TypeInfo t, String name, List<Expression> args, boolean enclosing) {
    for (TypeInfo e = t; e != null; e = enclosing ? e.getEnclosingType() : null) {
      MethodInfo m = best(ancestors(e).stream().flatMap(a -> a.methods().all().stream())
          .filter(x -> !x.isConstructor() && x.getName().equalsIgnoreCase(name)), args);
      if (m != null) return m;
    }
    return null;
  }

  /**
   * Keeps the first method with as many parameters as there are arguments and the highest count of
   * arguments whose types are equivalent, and it picks one even when no argument matches; the Apex
   * compiler rejects a call that no method signature can take.
   */
  private static MethodInfo best(Stream<MethodInfo> methods, List<Expression> args) {
    MethodInfo best = null;
    int bestScore = -1;
    for (MethodInfo m : (Iterable<MethodInfo>) methods::iterator) {
      if (m.getParameters().size() == args.size()) {
        int score = 0;
        for (int i = 0; i < args.size(); i++) {
          score += TypeInfoEquivalence.isEquivalent(args.get(i).getExpressionType(), m.getParameterTypes().get(i)) ? 1 : 0;
        }
        if (score > bestScore) {
          best = m;
          bestScore = score;
        }
      }
    }
    return best;
  }

  private static List<TypeInfo> ancestors(TypeInfo t) {
    List<TypeInfo> out = new ArrayList<>();
    Deque<TypeInfo> todo = new ArrayDeque<>(List.of(t));
    while (!todo.isEmpty()) {
      TypeInfo x = todo.poll();
      if (!out.contains(x)) {
        out.add(x);
        if (x.parents().superType() != null) todo.add(x.parents().superType());
        todo.addAll(x.parents().immediateInterfaces());
      }
    }
    return out;
  }

  private TypeInfo type(TypeRef r) {
    return c.resolve(cur, r, true);
  }

  private TypeRef typeRef(TypeRefContext t) {
    List<Identifier> names = new ArrayList<>();
    List<TypeRef> args = List.of();
    for (TypeNameContext n : t.typeName()) {
      names.add(ident(n.id() != null ? n.id() : n.getChild(0)));
      if (n.typeArguments() != null && n.typeArguments().typeList() != null) args = typeList(n.typeArguments().typeList());
    }
    TypeRef r = new ClassTypeRef(names, args);
    for (int i = t.arraySubscripts() == null ? 0 : t.arraySubscripts().LBRACK().size(); i > 0; i--) r = new ArrayTypeRef(r);
    return r;
  }

  private List<TypeRef> typeList(TypeListContext l) {
    return l.typeRef().stream().map(this::typeRef).toList();
  }

  private static ModifierGroup modifiers(List<ModifierContext> mods) {
    return ModifierGroup.of(mods.stream().map(m -> m.annotation() != null ? m.annotation().qualifiedName().getText() : m.getText())
        .toList());
  }

  private Identifier ident(ParseTree t) {
    return t instanceof TerminalNode tn ? new Identifier(t.getText(), loc(tn.getSymbol(), tn.getSymbol()))
        : new Identifier(t.getText(), loc((ParserRuleContext) t));
  }

  private static Location loc(ParserRuleContext c) {
    return loc(c.getStart(), c.getStop() == null ? c.getStart() : c.getStop());
  }

  private static Location loc(Token a, Token b) {
    return new Location(a.getLine(), a.getCharPositionInLine() + 1, a.getStartIndex(), Math.max(a.getStartIndex(), b.getStopIndex() + 1));
  }
}
