package com.welromex.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XdmItem;

import org.junit.Test;

/**
 * XQuery 3.0 through the s9api Processor of an EnterpriseConfiguration, with language version 3.0
 * selected by the host (the "xquery version" declaration itself is licence-gated).
 */

public class XQuery30Test {

    private static XQueryCompiler compiler() {
        XQueryCompiler compiler = new Processor(new EnterpriseConfiguration()).newXQueryCompiler();
        compiler.setLanguageVersion("3.0");
        return compiler;
    }

    private static String run(String query) throws SaxonApiException {
        StringBuilder sb = new StringBuilder();
        // Items are joined by single spaces, with none before the first item.
        for (XdmItem item : compiler().compile(query).load().evaluate()) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getStringValue());
        }
        return sb.toString();
    }

    @Test
    public void query30() throws SaxonApiException {
        String query =
                "let $m := map { 'north' := 'N', 'south' := 'S' } " +
                "let $inc := function($n as xs:integer) as xs:integer { $n + 1 } " +
                "return (" +
                "  for $r in (<r d='north' v='5'/>, <r d='south' v='7'/>, <r d='north' v='9'/>) " +
                "  let $d := string($r/@d) " +
                "  group by $d " +
                "  order by $d " +
                "  count $c " +
                "  return concat($c, $m($d), sum($r/@v)), " +
                "  for tumbling window $w in (1 to 5) start at $s when true() end at $e when $e - $s eq 1 " +
                "  return string-join(for $i in $w return string($i), '+'), " +
                "  for $x allowing empty in () return 'empty', " +
                "  switch ($inc(1)) case 1 return 'one' case 2 return 'two' default return 'many', " +
                "  try { error(xs:QName('err:E1'), 'boom') } catch err:E2 { 'wrong' } catch err:E1 { 'caught' })";
        // north groups 5 and 9, giving 1N14, and south gives 2S7. Tumbling windows of two give 1+2
        // and 3+4, and 5 is emitted alone because end is not "only end". $inc(1) is 2.
        assertEquals("1N14 2S7 1+2 3+4 5 empty two caught", run(query));
    }

    @Test
    public void windowGroupingAndOuterForRules() throws SaxonApiException {
        // a sliding window per start item; "only end" drops the window still open at the end
        assertEquals("3 5 7", run(
                "for sliding window $w in (1 to 4) start $s when true() only end $e when $e - $s eq 1 return sum($w)"));
        // without an end condition a tumbling window closes before the next start item
        assertEquals("2 2", run(
                "for tumbling window $w in (1, 5, 2, 6, 3) start $s when $s ge 5 return count($w)"));
        // a tumbling window whose "only end" never holds runs to the end of the input: no later window
        assertEquals("", run(
                "for tumbling window $w in (1 to 5) start $s when true() only end $e when $s eq 2 and $e eq 4 return sum($w)"));
        // grouping keys are compared by value: 1 and 1.0 share a group, the string '1' does not
        assertEquals("2 1 1", run("for $v in (1, 1.0, '1', 2) let $k := $v group by $k return count($v)"));
        // an outer for over an empty sequence binds the position variable to 0
        assertEquals("0", run("for $x allowing empty at $p in () return $p"));
    }

    @Test
    public void catchByLocalNameAndSwitchOperand() throws SaxonApiException {
        // Integer division by zero raises FOAR0001, and *: matches it in any namespace.
        assertEquals("caught", run("try { 1 div 0 } catch *:FOAR0001 { 'caught' }"));
        // with literal cases as with others, the operand is at most one item
        try {
            // tokenize gives two items here, which a switch operand does not allow.
            run("switch (tokenize('a b', ' ')) case 'a' return 1 default return 2");
            fail();
        } catch (SaxonApiException e) {
            assertEquals("XPTY0004", e.getErrorCode().getLocalName());
        }
    }

    @Test
    public void compiledLibraryIsImported() throws SaxonApiException {
        XQueryCompiler compiler = compiler();
        // m:f reads a variable of its own module, declared after it
        compiler.compileLibrary("module namespace m = 'http://example.com/m'; declare function m:f() { $m:v + 1 }; " +
                "declare variable $m:v := 10; declare function m:twice($x) { 2 * $x };");
        // a second query links the same library again
        for (int i = 0; i < 2; i++) {
            // m:twice(10) is 20 and m:f() is 11, giving 31. The loop checks that a second compile
            // links the library again.
            assertEquals("31", compiler.compile("import module namespace m = 'http://example.com/m'; m:twice($m:v) + m:f()")
                    .load().evaluateSingle().getStringValue());
        }
    }

    @Test
    public void memoFunctionRemembersResults() throws SaxonApiException {
        // without the remembered results this doubly recursive call would not finish
        assertEquals("23416728348467685", run(
                "declare option saxon:memo-function 'true'; " +
                "declare function local:fib($n as xs:integer) as xs:integer { " +
                "  if ($n lt 2) then $n else local:fib($n - 1) + local:fib($n - 2) }; " +
                "local:fib(80)"));
    }

    @Test
    public void syntaxErrorIsReported() {
        try {
            // group by without a variable is a syntax error.
            compiler().compile("for $x in 1 to 3 group by return $x");
            fail();
        } catch (SaxonApiException e) {
            assertEquals("XPST0003", e.getErrorCode().getLocalName());
        }
    }

    @Test
    public void versionDeclarationIsRefusedWithoutLicence() {
        try {
            // Version 3.0 set through setLanguageVersion is accepted. Only the version declaration
            // in the query text is refused, with XQST0031.
            compiler().compile("xquery version '3.0'; 1");
            fail();
        } catch (SaxonApiException e) {
            assertEquals("XQST0031", e.getErrorCode().getLocalName());
        }
    }
}
