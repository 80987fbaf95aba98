/*
 * Turns a project directory into a GretlProject: parse checks and resolves the root, reads
 * settings.gretl under a byte cap with strict UTF-8, hands the text to parseSettings, then
 * resolveEntries builds one entry per job.groovy. parseSettings runs Groovy only through parsing
 * and AST conversion, with no class generation. It accepts nothing but top-level include(...) and
 * defaults(...) calls whose arguments are plain quoted strings, each directive at most once. Every
 * file is checked by validateContainedRegularFile, which rejects symbolic links along the path and
 * files whose real path leaves the root. All failures surface as ProjectException built by error,
 * with a localized message and a SourceLocation.
 */
package ch.so.agi.gretl.runtime.groovy.project;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.groovy.CompilerSettings;
import ch.so.agi.gretl.runtime.groovy.SourceLocation;

import groovy.lang.GroovyClassLoader;

import groovyjarjarantlr4.v4.runtime.CharStreams;
import groovyjarjarantlr4.v4.runtime.Token;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.groovy.parser.antlr4.GroovyLangLexer;
import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.syntax.SyntaxException;

/** Parses the only-literal settings.gretl script and validates entries inside the project root. */
public final class GretlProjectParser {
    /**
     * Upper bound of 262144 bytes for settings.gretl, checked both on the raw file and on the
     * UTF-8 encoding of text given to parseSettings.
     */
    private static final int MAX_SETTINGS_BYTES = 256 * 1024;
    /**
     * Locale used by error to format every failure message.
     */
    private final Locale locale;

    public GretlProjectParser() {
        this(Messages.sourceLocale());
    }

    public GretlProjectParser(Locale locale) { this.locale = Objects.requireNonNull(locale, "locale"); }

    /**
     * The root check comes before reading settings, and settings are parsed before entries are
     * resolved, so each failure names the earliest problem: unsafe root, then unreadable or
     * invalid settings, then missing or unsafe job scripts.
     */
    public GretlProject parse(Path projectDirectory) {
        Path root = Objects.requireNonNull(projectDirectory, "projectDirectory").toAbsolutePath().normalize();
        try {
            // The check runs on the normalized path before toRealPath, so a link passed as the
            // project directory is refused instead of being followed.
            if (Files.isSymbolicLink(root) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                throw error("PROJECT_PATH_UNSAFE", location(root), null, "project.pathUnsafe",
                        root);
            }
            // toRealPath resolves links in the root's ancestors, so every later containment check
            // compares against the canonical root.
            root = root.toRealPath();
        } catch (IOException error) {
            // Reached when toRealPath fails, for example if the directory disappears after the
            // check; the ProjectException thrown just above is not an IOException and passes
            // through untouched.
            throw error("PROJECT_PATH_UNSAFE", location(root), error, "project.pathUnsafe", root);
        }
        Path settings = root.resolve("settings.gretl");
        validateContainedRegularFile(root, settings, "settings.gretl");
        String source;
        try (InputStream input = Files.newInputStream(settings, LinkOption.NOFOLLOW_LINKS)) {
            // Reading one byte past the cap detects an oversized file without reading all of it: a
            // 262145-byte file returns 262145 bytes and fails, while exactly 262144 bytes passes.
            byte[] bytes = input.readNBytes(MAX_SETTINGS_BYTES + 1);
            if (bytes.length > MAX_SETTINGS_BYTES) {
                throw error("PROJECT_SETTINGS_INVALID", location(settings), null,
                        "project.settingsSize");
            }
            // A fresh decoder reports malformed input, so invalid UTF-8 throws
            // CharacterCodingException instead of being silently replaced.
            source = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException error) {
            throw error("PROJECT_SETTINGS_INVALID", location(settings), error,
                    "project.settingsEncoding");
        } catch (IOException error) {
            throw error("PROJECT_SETTINGS_INVALID", location(settings), error,
                    "project.settingsRead", settings);
        }
        // Include locations are passed on so that a missing job.groovy is reported at the include
        // literal that named it.
        ProjectSettings settingsData = parseSettings(settings, source);
        List<ProjectEntry> entries = resolveEntries(
                root, settingsData.included(), settingsData.includeSources());
        if (entries.isEmpty()) {
            // A project must resolve to at least one runnable entry.
            throw error("PROJECT_EMPTY", location(settings), null, "project.empty",
                    root);
        }
        return new GretlProject(root, settings, entries, settingsData.defaultTargets(),
                settingsData.defaultSources());
    }

    /**
     * Immutable result of parseSettings; the lists keep directive order, while the copied maps
     * serve only as lookups and their iteration order is unspecified.
     */
    record ProjectSettings(List<ProjectPath> included, List<String> defaultTargets,
                           Map<ProjectPath, SourceLocation> includeSources,
                           Map<String, SourceLocation> defaultSources) {
        ProjectSettings {
            included = List.copyOf(included);
            defaultTargets = List.copyOf(defaultTargets);
            includeSources = Map.copyOf(includeSources);
            defaultSources = Map.copyOf(defaultSources);
        }
    }


    /**
     * The same byte limit applies to text passed in directly, measured on its UTF-8 encoding.
     */
    ProjectSettings parseSettings(Path settingsFile, String source) {
        Objects.requireNonNull(source, "source");
        if (source.getBytes(StandardCharsets.UTF_8).length > MAX_SETTINGS_BYTES) {
            throw error("PROJECT_SETTINGS_INVALID", location(settingsFile), null,
                    "project.settingsSize");
        }
        CompilerConfiguration configuration = CompilerSettings.create();
        // Clears any script base class the shared settings may set, so the settings script is
        // converted against Groovy's default Script base.
        configuration.setScriptBaseClass(null);
        // Declared outside the try so the CompilationFailedException handler can read its error
        // collector.
        SourceUnit unit = null;
        // The loader exists only to build the SourceUnit; closing it in try-with-resources can
        // throw the IOException handled at the end.
        try (GroovyClassLoader loader = new GroovyClassLoader(getClass().getClassLoader(), configuration)) {
            unit = new SourceUnit(settingsFile.toString(), source, configuration, loader,
                    new ErrorCollector(configuration));
            // These four calls run only parsing and conversion to an AST; syntax errors surface
            // here as CompilationFailedException.
            unit.parse();
            unit.completePhase();
            unit.nextPhase();
            unit.convert();
            ModuleNode ast = unit.getAST();
            // Raw lexer tokens locate module imports and verify the spelling of quoted literals.
            List<? extends Token> tokens =
                    new GroovyLangLexer(CharStreams.fromString(source)).getAllTokens();
            List<Statement> settingsStatements =
                    List.copyOf(ast.getStatementBlock().getStatements());
            List<String> targets = new ArrayList<>();
            List<ProjectPath> includes = new ArrayList<>();
            // Keep the exact authored spelling beside the normalised identity so
            // errors point at the user's copy.
            Map<ProjectPath, SourceLocation> includeLocations = new LinkedHashMap<>();
            Map<ProjectPath, String> includeSourceNames = new LinkedHashMap<>();
            Map<String, SourceLocation> defaultLocations = new LinkedHashMap<>();
            // Flags that let each of include and defaults appear at most once.
            boolean sawInclude = false;
            boolean sawDefaults = false;
            // Every package declaration and import form is refused, because the settings file may
            // contain only directive calls.
            if (ast.getPackage() != null) {
                throw unsupported(settingsFile, ast.getPackage());
            }
            if (!ast.getImports().isEmpty()) {
                throw unsupported(settingsFile, ast.getImports().getFirst());
            }
            if (!ast.getStarImports().isEmpty()) {
                throw unsupported(settingsFile, ast.getStarImports().getFirst());
            }
            if (!ast.getModuleStarImports().isEmpty()) {
                // All other import kinds have already been rejected, so the first IMPORT token
                // marks a module import; its 0-based column is made 1-based with +1.
                for (Token token : tokens) {
                    if (token.getType() != GroovyLangLexer.IMPORT) {
                        continue;
                    }
                    throw error("PROJECT_SETTINGS_UNSUPPORTED",
                            new SourceLocation(settingsFile.toAbsolutePath().normalize().toString(),
                                    token.getLine(), token.getCharPositionInLine() + 1),
                            null, "project.settingsUnsupported");
                }
                // Fallback location when no IMPORT token is found.
                throw unsupported(settingsFile, ast.getModuleStarImports().getFirst());
            }
            if (!ast.getStaticImports().isEmpty()) {
                throw unsupported(settingsFile, ast.getStaticImports().values().iterator().next());
            }
            if (!ast.getStaticStarImports().isEmpty()) {
                throw unsupported(settingsFile,
                        ast.getStaticStarImports().values().iterator().next());
            }
            // Method, class and annotation definitions are not allowed.
            if (!ast.getMethods().isEmpty()) {
                throw unsupported(settingsFile, ast.getMethods().getFirst());
            }
            // The only class Groovy should produce here is the script class wrapping the
            // statements; any other class, or an annotation on the script, is refused.
            for (ClassNode type : ast.getClasses()) {
                if (!type.isScript()) {
                    throw unsupported(settingsFile, type);
                }
                if (!type.getAnnotations().isEmpty()) {
                    throw unsupported(settingsFile, type.getAnnotations().getFirst());
                }
            }
            for (Statement statement : settingsStatements) {
                if (statement == ReturnStatement.RETURN_NULL_OR_VOID) {
                    continue; // Synthetic explicit return that terminates a script.
                }
                // Accepts only unlabeled statements that call include or defaults directly with a
                // plain argument list: include 'a', 'b' passes, while this.include('a') fails
                // isImplicitThis, x = include('a') is not a method call, and lbl: include('a')
                // carries a label.
                if (!(statement instanceof ExpressionStatement expressionStatement)
                        || (statement.getStatementLabels() != null
                        && !statement.getStatementLabels().isEmpty())
                        || !(expressionStatement.getExpression() instanceof MethodCallExpression call)
                        || !call.isImplicitThis()
                        || call.isSafe() || call.isSpreadSafe() || call.isUsingGenerics()
                        || !(call.getMethod() instanceof ConstantExpression method)
                        || !(method.getValue() instanceof String name)
                        || !(call.getArguments() instanceof ArgumentListExpression arguments)
                        || (!name.equals("include") && !name.equals("defaults"))) {
                    throw unsupported(settingsFile, statement);
                }
                SourceLocation location = location(settingsFile, call);
                boolean include = name.equals("include");
                // Because && binds tighter than ||, this is true for a second include or a second
                // defaults.
                if (include && sawInclude || !include && sawDefaults) {
                    throw error("PROJECT_SETTINGS_INVALID", location, null,
                            "project.directiveRepeated", name);
                }
                if (include) {
                    sawInclude = true;
                } else {
                    sawDefaults = true;
                }
                // An empty call such as include() is refused with a code that matches the
                // directive.
                if (arguments.getExpressions().isEmpty()) {
                    throw error(include ? "PROJECT_INCLUDE_INVALID" : "PROJECT_TARGET_INVALID",
                            location, null, "project.directiveEmpty", name);
                }
                // Arguments are checked in order and the first bad one ends parsing; nothing is
                // returned for a partly valid call.
                for (Expression expression : arguments.getExpressions()) {
                    // Only plain, non-triple-quoted string literals are accepted as paths.
                    if (!(expression instanceof ConstantExpression constant)
                            || !(constant.getValue() instanceof String value)
                            || !simpleQuotedLiteral(expression, tokens)) {
                        // For example include("a${x}") is a GString and not a constant, and
                        // include('''a''') is a constant that simpleQuotedLiteral rejects.
                        throw unsupported(settingsFile, expression);
                    }
                    SourceLocation literalLocation = location(settingsFile, expression);
                    ProjectPath parsed;
                    try {
                        // Includes accept 'a:b' or ':a:b' but never ':'; defaults require a
                        // leading colon, so defaults('a') fails inside parseQualified.
                        parsed = include
                                ? ProjectPath.parseInclude(value)
                                : ProjectPath.parseQualified(value);
                        // defaults(':') parses to the root, which names no task, so it takes the
                        // same target-invalid path as a malformed value.
                        if (!include && parsed.isRoot()) {
                            throw new IllegalArgumentException("target required");
                        }
                    } catch (IllegalArgumentException error) {
                        throw error(include ? "PROJECT_INCLUDE_INVALID"
                                        : "PROJECT_TARGET_INVALID",
                                literalLocation, error,
                                include ? "project.includeInvalid" : "project.targetInvalid",
                                value);
                    }
                    if (include) {
                        // Duplicates are detected on the canonical identity, so include('a', ':a')
                        // fails because both are ':a'; the message cites both spellings and both
                        // locations.
                        SourceLocation previous =
                                includeLocations.putIfAbsent(parsed, literalLocation);
                        if (previous != null) {
                            throw error("PROJECT_INCLUDE_DUPLICATE", literalLocation, null,
                                    "project.includeDuplicate", value, literalLocation,
                                    includeSourceNames.get(parsed), previous);
                        }
                        includeSourceNames.put(parsed, value);
                        includes.add(parsed);
                    } else {
                        SourceLocation previous =
                                defaultLocations.putIfAbsent(parsed.canonical(), literalLocation);
                        if (previous != null) {
                            throw error("DUPLICATE_DEFAULT_TARGET", literalLocation, null,
                                    "project.defaultDuplicate", value);
                        }
                        targets.add(parsed.canonical());
                    }
                }
            }
            return new ProjectSettings(List.copyOf(includes), List.copyOf(targets),
                    includeLocations, defaultLocations);
        } catch (CompilationFailedException error) {
            // File-level location (0, 0) is used unless a syntax error supplies a position.
            SourceLocation location = location(settingsFile);
            // Point at the first reported syntax error, if there is one.
            if (unit != null && unit.getErrorCollector().getErrors() != null) {
                for (Object message : unit.getErrorCollector().getErrors()) {
                    if (message instanceof SyntaxErrorMessage syntaxMessage) {
                        SyntaxException cause = syntaxMessage.getCause();
                        // Negative positions from the syntax exception are clamped to 0, which
                        // means no position.
                        location = new SourceLocation(settingsFile.toAbsolutePath().normalize()
                                .toString(), Math.max(0, cause.getStartLine()),
                                Math.max(0, cause.getStartColumn()));
                        break;
                    }
                }
            }
            throw error("PROJECT_SETTINGS_INVALID", location, error,
                    "project.settingsSyntax");
        } catch (IOException error) {
            throw error("PROJECT_SETTINGS_INVALID", location(settingsFile), error,
                    "project.settingsRead", settingsFile);
        }
    }

    /**
     * Overload without include locations; a missing job.groovy is then reported at the script's
     * own path.
     */
    List<ProjectEntry> resolveEntries(Path root, List<ProjectPath> included) {
        return resolveEntries(root, included, Map.of());
    }

    private List<ProjectEntry> resolveEntries(
            Path root, List<ProjectPath> included,
            Map<ProjectPath, SourceLocation> includeSources) {
        // Entry order is the root script first, if present, then the includes in directive order.
        List<ProjectEntry> entries = new ArrayList<>();
        Path rootScript = root.resolve("job.groovy");
        // The root job.groovy is optional; with NOFOLLOW_LINKS a link in its place counts as
        // existing and is then refused as unsafe during validation.
        if (Files.exists(rootScript, LinkOption.NOFOLLOW_LINKS)) {
            validateContainedRegularFile(root, rootScript, "job.groovy");
            entries.add(new ProjectEntry(ProjectPath.root(), rootScript));
        }
        for (ProjectPath include : included) {
            // An include of a:b maps to root/a/b/job.groovy.
            Path script = root.resolve(include.relativeDirectory()).resolve("job.groovy");
            // Included scripts are mandatory, and their errors point at the include literal when
            // its location is known.
            validateContainedRegularFile(root, script, "job.groovy",
                    includeSources.getOrDefault(include, location(script)));
            entries.add(new ProjectEntry(include, script));
        }
        return List.copyOf(entries);
    }

    /**
     * Overload that reports failures at the candidate file itself.
     */
    void validateContainedRegularFile(Path root, Path candidate, String name) {
        validateContainedRegularFile(root, candidate, name, location(candidate));
    }

    /**
     * Checks run in this order: lexical containment, root not a link, no link along the relative
     * path, a regular file exists, then containment of the real paths; the first failure throws.
     */
    private void validateContainedRegularFile(Path root,
                                              Path candidate, String name,
                                              SourceLocation source) {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedCandidate = candidate.toAbsolutePath().normalize();
        // Normalization removes '..' segments, so a candidate such as root/../x is refused before
        // any file-system access.
        if (!normalizedCandidate.startsWith(normalizedRoot)) {
            throw error("PROJECT_PATH_UNSAFE", source, null, "project.pathUnsafe",
                    normalizedCandidate);
        }
        if (Files.isSymbolicLink(normalizedRoot)) {
            throw error("PROJECT_PATH_UNSAFE", source, null, "project.pathUnsafe",
                    normalizedCandidate);
        }
        Path cursor = normalizedRoot;
        // Walks every component below the root: for root/a/b/job.groovy it checks root/a, root/a/b
        // and root/a/b/job.groovy, without following links.
        for (Path component : normalizedRoot.relativize(normalizedCandidate)) {
            cursor = cursor.resolve(component);
            if (Files.isSymbolicLink(cursor)) {
                throw error("PROJECT_PATH_UNSAFE", source, null, "project.pathUnsafe", cursor);
            }
        }
        // A missing file, a directory or any special file fails; the error code depends on whether
        // settings.gretl or a job script was expected.
        if (!Files.isRegularFile(normalizedCandidate, LinkOption.NOFOLLOW_LINKS)) {
            throw error(name.equals("settings.gretl") ? "PROJECT_SETTINGS_MISSING" : "PROJECT_ENTRY_MISSING",
                    source, null, "project.fileMissing", name, normalizedCandidate);
        }
        try {
            // Comparing fully resolved paths on both sides keeps containment true after every
            // link, including any above the root, is resolved.
            Path realCandidate = normalizedCandidate.toRealPath();
            Path realRoot = normalizedRoot.toRealPath();
            if (!realCandidate.startsWith(realRoot)) {
                throw error("PROJECT_PATH_UNSAFE", source, null, "project.pathUnsafe",
                        normalizedCandidate);
            }
        } catch (IOException error) {
            throw error("PROJECT_PATH_UNSAFE", source, error, "project.pathUnsafe",
                    normalizedCandidate);
        }
    }

    /**
     * True only when the first significant token inside the node's source span is a single- or
     * double-quoted string literal that does not open with a triple quote.
     */
    private static boolean simpleQuotedLiteral(ASTNode node, List<? extends Token> tokens) {
        // AST columns are 1-based, while token positions are 0-based and get +1 before they are
        // compared.
        long start = sourcePosition(node.getLineNumber(), node.getColumnNumber());
        long end = sourcePosition(node.getLastLineNumber(), node.getLastColumnNumber());
        // A node without a usable position, or with an empty span, is treated as not a plain
        // literal.
        if (node.getLineNumber() < 1 || node.getColumnNumber() < 1 || end <= start) {
            return false;
        }
        // Lexer tokens are ordered by source position; binary search keeps the
        // walk to the span covered by this literal rather than the whole file.
        int low = 0;
        int high = tokens.size();
        // Lower-bound search that leaves low at the first token starting at or after the literal's
        // start.
        while (low < high) {
            int mid = (low + high) >>> 1;
            Token midToken = tokens.get(mid);
            if (sourcePosition(midToken.getLine(),
                    midToken.getCharPositionInLine() + 1) < start) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        for (int index = low; index < tokens.size(); index++) {
            Token token = tokens.get(index);
            long position = sourcePosition(token.getLine(), token.getCharPositionInLine() + 1);
            // A token starting at or past the span end lies outside the literal, so no string
            // token was found.
            if (position >= end) {
                return false;
            }
            // Newlines and the parentheses that enclose the literal are skipped.
            if (token.getChannel() != Token.DEFAULT_CHANNEL
                    || token.getType() == GroovyLangLexer.NL
                    || token.getType() == GroovyLangLexer.LPAREN) {
                continue;
            }
            // The first significant token in the span must be a plain string literal
            // opened by a single ' or ", not by a triple quote.
            if (token.getType() != GroovyLangLexer.StringLiteral) {
                return false;
            }
            String text = token.getText();
            char quote = text.charAt(0);
            // For example 'x' and "x" pass, while '''x''' and """x""" fail, and slashy strings
            // fail because they open with neither quote.
            return (quote == '\'' || quote == '"')
                    && !text.startsWith(String.valueOf(quote).repeat(3));
        }
        return false;
    }

    /**
     * Packs the line into the upper 32 bits and the column into the lower ones, so comparing longs
     * orders by line, then column: (2, 1) gives 8589934593, which exceeds (1, 500) at 4294967796.
     */
    private static long sourcePosition(int line, int column) {
        return ((long) line << 32) | (column & 0xFFFFFFFFL);
    }

    /**
     * Shared rejection for any disallowed construct, located at the offending node.
     */
    private ProjectException unsupported(Path settingsFile, ASTNode node) {
        return error("PROJECT_SETTINGS_UNSUPPORTED", location(settingsFile, node),
                null, "project.settingsUnsupported");
    }

    /**
     * Every failure in this class is built here, so each message is formatted with the parser's
     * locale.
     */
    private ProjectException error(String code, SourceLocation location, Throwable cause,
                                   String messageCode, Object... arguments) {
        return new ProjectException(code, Messages.format(locale, messageCode, arguments), location,
                cause);
    }

    /**
     * Line and column 0 stand for the whole file; ProjectException appends a column only when it
     * is positive.
     */
    private static SourceLocation location(Path file) {
        return new SourceLocation(file.toAbsolutePath().normalize().toString(), 0, 0);
    }

    private static SourceLocation location(Path file, ASTNode node) {
        return new SourceLocation(file.toAbsolutePath().normalize().toString(),
                Math.max(0, node.getLineNumber()), Math.max(0, node.getColumnNumber()));
    }
}
