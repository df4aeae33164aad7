/*
 * Checks ChiSquare's p-values, odds ratios, pinyin output and R-session handling against numbers
 * the same R session computes. Helpers r and chifisher2 wrap exceteR and JSON parsing. The
 * odds-ratio tests build one ten-row data set from Y and X and compare it with a logistic glm fit.
 */
package com.cylatec.beliefbase.chisquare;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Runs against the real R session that ChiSquare starts; R's own tests give the expected values.
 */
public class ChiSquareTest {

	private static double r(String code) {
		return ChiSquare.exceteR(code).asDouble();
	}

	private static double chifisher2(String rows) {
		return ChiSquare.chifisher2(JSON.parseArray(rows));
	}

	@Test
	public void calculatePicksTestBySmallestExpectedCell() {
		// Smallest expected cell is 980*14/2371 ≈ 5.8, so the plain test without continuity
		// correction applies.
		assertEquals(r("chisq.test(rbind(c(7,1384),c(7,973)),correct=F)$p.value"),
				ChiSquare.calculate(7, 1384, 7, 973), 1e-12);
		// Smallest expected cell is 13*10/40 = 3.25, so the Yates-corrected test applies.
		assertEquals(r("chisq.test(rbind(c(3,10),c(7,20)),correct=T)$p.value"),
				ChiSquare.calculate(3, 10, 7, 20), 1e-12);
		// Smallest expected cell is 6*6/39 ≈ 0.92, so Fisher's exact test applies.
		assertEquals(r("fisher.test(rbind(c(3,3),c(3,30)))$p.value"),
				ChiSquare.calculate(3, 3, 3, 30), 1e-12);
	}

	@Test
	public void chifisher2PicksTestByExpectedCells() {
		// Smallest expected cell is 50*65/150 ≈ 21.7, so the plain test applies.
		assertEquals(r("chisq.test(rbind(c(20,30),c(25,25),c(40,10)))$p.value"),
				chifisher2("[[20,30],[25,25],[40,10]]"), 1e-12);
		// all E at least 1, but only 2 of 6 reach 5
		assertEquals(r("fisher.test(rbind(c(2,3),c(3,2),c(20,20)))$p.value"),
				chifisher2("[[2,3],[3,2],[20,20]]"), 1e-12);
		// smallest E is 6*6/39, below 1: Fisher, as calculate does for the same table
		assertEquals(ChiSquare.calculate(3, 3, 3, 30), chifisher2("[[3,3],[3,30]]"), 1e-12);
	}

	@Test
	public void chifisher2RejectsRowNotOfTwo() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> chifisher2("[[1,2],[3,4,5]]"));
		assertEquals("必须是2个数", e.getMessage());
	}

	@Test
	public void pinyinWithoutTones() {
		// Tone marks are dropped, while letters and digits pass through unchanged.
		assertEquals("zhongguo", ChiSquare.getCharacterPinYin("中国"));
		assertEquals("nu", ChiSquare.getCharacterPinYin("女"));
		assertEquals("a1zhong", ChiSquare.getCharacterPinYin("a1中"));
		assertEquals("a", ChiSquare.getCharacterPinYin('a'));
	}

	private static final double[] Y = {0, 0, 1, 0, 1, 1, 0, 1, 1, 0};
	private static final double[] X = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
	/**
	 * The %s is filled with the x values, and exp of the slope is the odds ratio per unit of x.
	 */
	private static final String GLM =
			"exp(coef(glm(y~x,family=binomial,data=data.frame(y=c(0,0,1,0,1,1,0,1,1,0),x=c(%s)))))[2]";

	// the intercept's odds ratio is dropped
	private static void assertOddsRatios(String x, JSON result) {
		JSONObject or = (JSONObject) result;
		assertEquals(1, or.size());
		assertEquals(r(String.format(GLM, x)), or.getDoubleValue("x"), 1e-9);
	}

	@Test
	public void orFromRowObjects() throws Exception {
		JSONArray rows = new JSONArray();
		for (int i = 0; i < Y.length; i++) {
			JSONObject row = new JSONObject();
			row.put("x", X[i]);
			row.put("y", Y[i]);
			rows.add(row);
		}
		File dir = new File(".");
		// Equal entry counts before and after show that or leaves no files in the working
		// directory.
		int files = dir.list().length;
		assertOddsRatios("1,2,3,4,5,6,7,8,9,10", ChiSquare.or(rows, JSON.parseArray("[\"y\",\"x\"]")));
		assertEquals(files, dir.list().length);
	}

	@Test
	public void or2FromTableReadsNullAsZero() throws Exception {
		JSONArray table = JSON.parseArray("[[\"y\",\"x\"]]");
		for (int i = 0; i < Y.length; i++) {
			// The first x is null, and the R reference uses 0 for it.
			table.add(new JSONArray().fluentAdd(Y[i]).fluentAdd(i == 0 ? null : X[i]));
		}
		assertOddsRatios("0,2,3,4,5,6,7,8,9,10", ChiSquare.or2(table));

		// Row 3 loses its x value, so reading that column by index runs past the row's end.
		table.getJSONArray(3).remove(1);
		assertThrows(IndexOutOfBoundsException.class, () -> ChiSquare.or2(table));
	}

	@Test
	public void exceteRSharesOneSession() throws Exception {
		// The next call sees this variable only because the session is shared.
		ChiSquare.exceteR("shared.value <- 20");
		assertEquals(42, r("shared.value + 22"), 0);

		File script = File.createTempFile("script", ".R");
		script.deleteOnExit();
		FIleHelper.WriteStrng2File("half <- shared.value / 2\nhalf * 3", script.getPath());
		// Captures what exceteR echoes from the script, restoring System.out in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream echo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(echo, true, StandardCharsets.UTF_8));
		try {
			// The script reads shared.value from the session, so 20 / 2 * 3 = 30.
			assertEquals(30, ChiSquare.exceteR(script).asDouble(), 0);
		} finally {
			System.setOut(out);
		}
		assertTrue(echo.toString(StandardCharsets.UTF_8).contains("half <- shared.value / 2"));
		// A missing file yields null rather than an exception.
		assertNull(ChiSquare.exceteR(new File(script.getPath() + ".missing")));
	}
}
