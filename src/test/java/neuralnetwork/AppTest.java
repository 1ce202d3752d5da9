/*
 * Tests App, which classifies small grids of 0s and 1s with Weka's SMO support vector machine.
 * They check the output main prints for its two data sets, train on sample grids and categorize
 * new ones, check the helpers that list unique categories and build training rows, check reading
 * the grids to classify, and check how Categorize handles ties and a missing classifier.
 */
package neuralnetwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import weka.classifiers.functions.SMO;
import weka.core.Instance;

public class AppTest {

	// a vertical bar is a 1, a ring is a 0
	static final int[][] ONE = {{0,1,0},{0,1,0},{0,1,0}};
	static final int[][] ZERO = {{1,1,1},{1,0,1},{1,1,1}};

	@Test
	public void mainPrintsTheCategoryOfEachShippedSet() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures main's output in a buffer; the finally block restores the real stream even when
		// main throws.
		System.setOut(new PrintStream(printed));
		try {
			App.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String n = System.lineSeparator();
		assertEquals("The results from the Categorize file is" + n + "For data set 1" + n + "    0" + n
				+ "For data set 2" + n + "    1" + n, printed.toString());
	}

	@Test
	public void optimizeThenBuildCategorizesNewGrids() {
		App app = new App();
		int[][][] filled = {ONE, ZERO, {{0,1,0},{1,1,0},{0,1,0}}, {{1,1,1},{1,0,1},{1,1,0}}};
		int[] numbers = {1, 0, 1, 0};
		// Tunes the SVM parameters and then builds the classifier, in the order this test uses.
		app.OptimizeSVMParam(filled, numbers);
		app.buildClassifierWithTrainingData(filled, numbers);
		int[][] results = app.Categorize(new int[][][] {{{0,1,0},{0,1,0},{1,1,1}}, {{0,1,1},{1,0,1},{1,1,1}}});
		assertArrayEquals(new int[] {1}, results[0]);
		assertArrayEquals(new int[] {0}, results[1]);
	}

	@Test
	public void trainingDataRules() {
		// Duplicates are dropped and the order of first appearance is kept, so 3,1,3,2 gives
		// 3,1,2.
		assertArrayEquals(new int[] {3, 1, 2}, App.FindUniqueCategories(new int[] {3, 1, 3, 2}));
		// Each row lists the grid's cells row by row and then its category, so {{1,0},{0,1}} with
		// 7 gives "1,0,0,1,7".
		assertArrayEquals(new String[] {"1,0,0,1,7", "0,1,1,1,2"},
				new App().MakeTrainingData(new int[][][] {{{1,0},{0,1}}, {{0,1},{1,1}}}, new int[] {7, 2}));
	}

	@Test
	public void getDatatoClassifySkipsTheSeparatorLine() {
		int[][][] read = new App().getDatatoClassify();
		assertArrayEquals(new int[][] {{1,1,1},{1,0,1},{0,1,1}}, read[0]);
		assertArrayEquals(new int[][] {{0,1,0},{0,1,1},{0,1,0}}, read[1]);
	}

	@Test
	public void categorizeGuessesEveryTieAndNothingWithoutAClassifier() {
		App app = new App();
		// With no classifier set, Categorize returns an empty result for the grid.
		assertArrayEquals(new int[0], app.Categorize(new int[][][] {ONE})[0]);
		app.Categories = new int[] {7, 1, 3};
		// The stub gives 7 and 3 the same top probability of 0.4, so both come back, in the order
		// of Categories.
		app.svm = new SMO() {
			@Override
			public double[] distributionForInstance(Instance inst) {
				return new double[] {0.4, 0.2, 0.4};
			}
		};
		assertArrayEquals(new int[] {7, 3}, app.Categorize(new int[][][] {ONE})[0]);
	}
}
