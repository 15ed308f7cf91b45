// Stand-in for the maker's native expression library (com.zenrivo.jni.nrexpressionlib), which is
// not published anywhere. This Java replacement parses and evaluates the expressions of the forms.
package com.zenrivo.jni.nrexpressionlib;

import com.zenrivo.jni.nrexpressionlib.value.BoolValue;
import com.zenrivo.jni.nrexpressionlib.value.NullValue;
import com.zenrivo.jni.nrexpressionlib.value.NumberValue;
import com.zenrivo.jni.nrexpressionlib.value.StringValue;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed expression. Grammar, loosest binding first:
 * or (|| or), and (&amp;&amp; and), not (! not), equality (== = !=), comparison (&lt; &lt;= &gt; &gt;=),
 * + and -, * / %, unary - +, member access (a.b), and the primaries: numbers with '.', strings in
 * single or double quotes, true, false, null, identifiers and parentheses. The calculator signs
 * × ÷ − are read as * / -.
 */
public final class NRExpression {
    private final Node root;

    private NRExpression(Node root) {
        this.root = root;
    }

    public static NRExpression parse(String source) throws EvaluationError {
        if (source == null) {
            throw new EvaluationError("No expression");
        }
        Parser parser = new Parser(tokenize(source));
        Node node = parser.or();
        if (!parser.at(TokenType.END)) {
            throw new EvaluationError("Unexpected '" + parser.peek().text + "' in " + source);
        }
        return new NRExpression(node);
    }

    /**
     * @param resolver gives the values of identifiers; may be null when the expression has none
     */
    public Value evaluate(IdentifierResolver resolver) throws EvaluationError {
        return root.eval(resolver);
    }

    // region lexer
    private enum TokenType { NUMBER, STRING, IDENT, OP, END }

    private static final class Token {
        final TokenType type;
        final String text;

        Token(TokenType type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private static final String[] OPERATORS = {"&&", "||", "==", "!=", "<=", ">=", "+", "-", "*", "/", "%",
            "<", ">", "=", "!", "(", ")", "."};

    private static List<Token> tokenize(String s) throws EvaluationError {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int start = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(TokenType.NUMBER, s.substring(start, i)));
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < s.length() && s.charAt(i) != c) {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                        i++;
                    }
                    sb.append(s.charAt(i++));
                }
                if (i >= s.length()) {
                    throw new EvaluationError("Unterminated string in " + s);
                }
                i++;
                tokens.add(new Token(TokenType.STRING, sb.toString()));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$')) {
                    i++;
                }
                tokens.add(new Token(TokenType.IDENT, s.substring(start, i)));
            } else if (c == '\u00d7') {
                tokens.add(new Token(TokenType.OP, "*"));
                i++;
            } else if (c == '\u00f7') {
                tokens.add(new Token(TokenType.OP, "/"));
                i++;
            } else if (c == '\u2212') {
                tokens.add(new Token(TokenType.OP, "-"));
                i++;
            } else {
                String op = null;
                for (String candidate : OPERATORS) {
                    if (s.startsWith(candidate, i)) {
                        op = candidate;
                        break;
                    }
                }
                if (op == null) {
                    throw new EvaluationError("Unexpected character '" + c + "' in " + s);
                }
                tokens.add(new Token(TokenType.OP, op));
                i += op.length();
            }
        }
        tokens.add(new Token(TokenType.END, ""));
        return tokens;
    }
    // endregion

    // region parser
    private interface Node {
        Value eval(IdentifierResolver r) throws EvaluationError;
    }

    private static final class Parser {
        private final List<Token> tokens;
        private int pos;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        Token peek() {
            return tokens.get(pos);
        }

        boolean at(TokenType type) {
            return peek().type == type;
        }

        private boolean accept(String... texts) {
            Token t = peek();
            if (t.type == TokenType.OP || t.type == TokenType.IDENT) {
                for (String text : texts) {
                    if (text.equals(t.text)) {
                        pos++;
                        return true;
                    }
                }
            }
            return false;
        }

        private String acceptOp(String... ops) {
            Token t = peek();
            if (t.type == TokenType.OP) {
                for (String op : ops) {
                    if (op.equals(t.text)) {
                        pos++;
                        return op;
                    }
                }
            }
            return null;
        }

        Node or() throws EvaluationError {
            Node left = and();
            while (accept("||", "or")) {
                final Node l = left;
                final Node r = and();
                left = res -> new BoolValue(l.eval(res).boolValue() || r.eval(res).boolValue());
            }
            return left;
        }

        Node and() throws EvaluationError {
            Node left = not();
            while (accept("&&", "and")) {
                final Node l = left;
                final Node r = not();
                left = res -> new BoolValue(l.eval(res).boolValue() && r.eval(res).boolValue());
            }
            return left;
        }

        Node not() throws EvaluationError {
            if (accept("!", "not")) {
                final Node operand = not();
                return res -> new BoolValue(!operand.eval(res).boolValue());
            }
            return equality();
        }

        Node equality() throws EvaluationError {
            Node left = comparison();
            String op;
            while ((op = acceptOp("==", "=", "!=")) != null) {
                final Node l = left;
                final Node r = comparison();
                final boolean negate = op.equals("!=");
                left = res -> new BoolValue(l.eval(res).isEqualTo(r.eval(res)) != negate);
            }
            return left;
        }

        Node comparison() throws EvaluationError {
            Node left = additive();
            String op;
            while ((op = acceptOp("<=", ">=", "<", ">")) != null) {
                final Node l = left;
                final Node r = additive();
                final String o = op;
                left = res -> {
                    Value.ComparisonResult c = l.eval(res).compare(r.eval(res));
                    switch (o) {
                        case "<":
                            return new BoolValue(c == Value.ComparisonResult.OrderedAscending);
                        case "<=":
                            return new BoolValue(c != Value.ComparisonResult.OrderedDescending);
                        case ">":
                            return new BoolValue(c == Value.ComparisonResult.OrderedDescending);
                        default:
                            return new BoolValue(c != Value.ComparisonResult.OrderedAscending);
                    }
                };
            }
            return left;
        }

        Node additive() throws EvaluationError {
            Node left = multiplicative();
            String op;
            while ((op = acceptOp("+", "-")) != null) {
                final Node l = left;
                final Node r = multiplicative();
                left = op.equals("+") ? res -> l.eval(res).add(r.eval(res)) : res -> l.eval(res).subtract(r.eval(res));
            }
            return left;
        }

        Node multiplicative() throws EvaluationError {
            Node left = unary();
            String op;
            while ((op = acceptOp("*", "/", "%")) != null) {
                final Node l = left;
                final Node r = unary();
                switch (op) {
                    case "*":
                        left = res -> l.eval(res).multiplyWith(r.eval(res));
                        break;
                    case "/":
                        left = res -> l.eval(res).divideBy(r.eval(res));
                        break;
                    default:
                        left = res -> l.eval(res).modulo(r.eval(res));
                }
            }
            return left;
        }

        Node unary() throws EvaluationError {
            String op = acceptOp("-", "+");
            if (op != null) {
                final Node operand = unary();
                return op.equals("-") ? res -> new NumberValue(-operand.eval(res).numberValue())
                        : res -> new NumberValue(operand.eval(res).numberValue());
            }
            return postfix();
        }

        Node postfix() throws EvaluationError {
            Node node = primary();
            while (acceptOp(".") != null) {
                Token member = peek();
                if (member.type != TokenType.IDENT) {
                    throw new EvaluationError("Member name expected after '.'");
                }
                pos++;
                final Node target = node;
                final String name = member.text;
                node = res -> target.eval(res).performAccess(name);
            }
            return node;
        }

        Node primary() throws EvaluationError {
            Token t = peek();
            pos++;
            switch (t.type) {
                case NUMBER:
                    final double number;
                    try {
                        number = Double.parseDouble(t.text);
                    } catch (NumberFormatException e) {
                        throw new EvaluationError("Invalid number " + t.text);
                    }
                    return res -> new NumberValue(number);
                case STRING:
                    return res -> StringValue.withValue(t.text);
                case IDENT:
                    switch (t.text) {
                        case "true":
                            return res -> new BoolValue(true);
                        case "false":
                            return res -> new BoolValue(false);
                        case "null":
                            return res -> NullValue.NULL;
                        default:
                            return res -> {
                                if (res == null) {
                                    throw new EvaluationError("Unknown identifier " + t.text);
                                }
                                return res.resolve(t.text);
                            };
                    }
                case OP:
                    if (t.text.equals("(")) {
                        Node inner = or();
                        if (acceptOp(")") == null) {
                            throw new EvaluationError("')' expected");
                        }
                        return inner;
                    }
                    // fall through
                default:
                    throw new EvaluationError("Unexpected '" + t.text + "'");
            }
        }
    }
    // endregion
}
