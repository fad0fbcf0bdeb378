/*
 * Evaluates arithmetic text to a double with a recursive-descent parser built as an anonymous
 * object, so the cursor state (position and currentChar) lives only for one call. parse primes the
 * cursor, then parseExpression handles + and -, calls parseTerm for * and /, which calls
 * parseFactor for signs, parentheses, numbers, named functions and ^. Each binary level loops left
 * to right, so "8-3-2" gives 3. evaluateSafely wraps evaluate and turns any thrown exception into
 * a logged message and the caller's default.
 */
package com.lorvivan.roleplayerpages;

abstract class MathUtil{

    public static double evaluate(final String str) {
        return new Object() {
            // currentChar holds the character at position, or -1 once position passes the end;
            // starting position at -1 means the first nextChar call reads index 0.
            int position = -1, currentChar;

            // Spaces are skipped only here, before a token is tested, so spaces between any tokens
            // are ignored; on a mismatch the cursor stays on the non-space character.
            boolean eat(int charToEat) {
                while (currentChar == ' ') nextChar();
                if (currentChar == charToEat) {
                    nextChar();
                    return true;
                }
                return false;
            }

            void nextChar() {
                currentChar = (++position < str.length()) ? str.charAt(position) : -1;
            }

            double parse() {
                nextChar();
                double x = parseExpression();
                // Any character left unread, such as the ")" in "1)", means the input was not one
                // complete expression.
                if (position < str.length()) throw new RuntimeException("RPPMathEvaluator throws unexpected: " + (char) currentChar);
                return x;
            }

            // Grammar:
            // expression = term | expression `+` term | expression `-` term
            // term = factor | term `*` factor | term `/` factor
            // factor = `+` factor | `-` factor | `(` expression `)`
            //        | number | functionName factor | factor `^` factor

            double parseExpression() {
                double x = parseTerm();
                for (; ; ) {
                    if (eat('+')) x += parseTerm(); // addition
                    else if (eat('-')) x -= parseTerm(); // subtraction
                    else return x;
                }
            }

            double parseTerm() {
                double x = parseFactor();
                for (; ; ) {
                    if (eat('*')) x *= parseFactor(); // multiplication
                    else if (eat('/')) x /= parseFactor(); // division
                    else return x;
                }
            }

            double parseFactor() {
                if (eat('+')) return parseFactor(); // unary plus
                // Unary minus wraps a whole factor including its power, so "-2^2" gives -4, not 4.
                if (eat('-')) return -parseFactor(); // unary minus

                double x;
                int startPos = this.position;
                if (eat('(')) { // parentheses
                    x = parseExpression();
                    if (!eat(')')) throw new RuntimeException("Missing ')'");
                } else if ((currentChar >= '0' && currentChar <= '9') || currentChar == '.') { // numbers
                    while ((currentChar >= '0' && currentChar <= '9') || currentChar == '.') nextChar();
                    // The scan accepts any run of digits and dots, so "1.2.3" reaches parseDouble
                    // and fails with NumberFormatException.
                    x = Double.parseDouble(str.substring(startPos, this.position));
                } else if (currentChar >= 'a' && currentChar <= 'z') { // functions
                    while (currentChar >= 'a' && currentChar <= 'z') nextChar();
                    String func = str.substring(startPos, this.position);
                    if (eat('(')) {
                        x = parseExpression();
                        if (!eat(')')) throw new RuntimeException("Missing ')' after argument to " + func);
                    } else {
                        x = parseFactor();
                    }
                    // Angles for sin, cos and tan are in degrees, so "sin(90)" gives 1; a name
                    // with no parentheses applies to the next factor, so "sqrt16" gives 4.
                    if (func.equals("sqrt")) x = Math.sqrt(x);
                    else if (func.equals("sin")) x = Math.sin(Math.toRadians(x));
                    else if (func.equals("cos")) x = Math.cos(Math.toRadians(x));
                    else if (func.equals("tan")) x = Math.tan(Math.toRadians(x));
                    else throw new RuntimeException("Unknown function: " + func);
                } else {
                    throw new RuntimeException("Unexpected: " + (char) currentChar);
                }

                // The exponent comes from a recursive parseFactor, so ^ groups to the right:
                // "2^3^2" is 2^9 = 512.
                if (eat('^')) x = Math.pow(x, parseFactor()); // exponentiation
                return x;
            }
        }.parse();
    }

    public static double evaluateSafely(final String str, final double default_value) {
        double returned = default_value;
        try {
            // Division by zero yields Infinity under double arithmetic rather than an exception,
            // so "1/0" returns Infinity, not default_value.
            returned = MathUtil.evaluate(str);
        } catch (Exception e){
            AppUtils.logDebug(e.getMessage());
        }
        return returned;
    }
}
