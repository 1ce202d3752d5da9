/*
 * Trains a Weka SMO support vector classifier with an RBF kernel on grids of digits read from
 * TrainingData.txt, then classifies the grids in CatigorizeData.txt and prints each set's guessed
 * categories. Each grid is flattened row by row into numeric attributes followed by a nominal
 * class attribute whose values are the distinct labels in first-seen order. That order, kept in
 * Categories, maps the classifier's probability distribution back to labels.
 * buildClassifierWithTrainingData must run before Categorize, since it fills attrInfo, Categories
 * and the trained svm that Categorize reads. OptimizeSVMParam grid-searches gamma and C by
 * retraining and scoring on the training sets themselves.
 */
package neuralnetwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.Scanner;

import weka.classifiers.functions.SMO;
import weka.classifiers.functions.supportVector.RBFKernel;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public class App {
	
	/**
	 * Reads sets of digit grids: the first line gives the number of sets and the second the rows
	 * per set. After each full set, one line is skipped as a separator whatever it holds. Every
	 * character of a row must be a digit. If the file is missing, a one-slot array holding a null
	 * set is returned.
	 */
	public int[][][] getDatatoClassify(){
		int[][][]returnValue;
		try{
			File categorizeData = new File("CatigorizeData.txt");
			Scanner CDR = new Scanner(categorizeData);
			int set = 0;
			int line = 0;
			String DataSets = CDR.nextLine();
			returnValue = new int[Integer.parseInt(DataSets)][][];

			String DataDepth = CDR.nextLine();

			while (CDR.hasNextLine()) {
				
				String Data = CDR.nextLine();
				// one digit per cell
				String[] splitData = Data.split("",Data.length());
				if (line == Integer.parseInt(DataDepth)){
					// separator line after a complete data set
					set ++;
					line = 0;
				} else {
					if (line == 0)
						returnValue[set] = new int[Integer.parseInt(DataDepth)][];
					returnValue[set][line] = new int[splitData.length];
					for (int i = 0; i < splitData.length; i++){
						returnValue[set][line][i] = Integer.parseInt(splitData[i]);
					}
					line++;
				}
			}
			CDR.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			returnValue = new int[1][][];
		}
		return returnValue;
	}

	/**
	 * Reads TrainingData.txt with the same two header lines, but here a set ends at any
	 * one-character line, whose digit becomes that set's label, so a grid row must hold more than
	 * one digit to be read as a row. A missing training file ends the program before anything is
	 * classified.
	 */
	public static void main( String[] args) {
		App NeuralNetwork = new App();
		
		try {
			File trainingData = new File("TrainingData.txt");
			Scanner TDR = new Scanner(trainingData);
			int set = 0;
			int line = 0;
			String DataSets = TDR.nextLine();
			int[][][] TrainingData = new int[Integer.parseInt(DataSets)][][];
			int[] Numbers = new int[Integer.parseInt(DataSets)];
			String DataDepth = TDR.nextLine();

			while (TDR.hasNextLine()) {
				
				String Data = TDR.nextLine();
				// A limit equal to the line length splits "0110" into "0","1","1","0"; an empty
				// line yields one empty string, which parseInt rejects.
				String[] splitData = Data.split("",Data.length());
				if (splitData.length == 1){
					// a single digit line holds the category of the finished data set
					Numbers[set] = Integer.parseInt(splitData[0]);
					set ++;
					line = 0;
				} else {
					if (line == 0)
						TrainingData[set] = new int[Integer.parseInt(DataDepth)][];
					TrainingData[set][line] = new int[splitData.length];
					for (int i = 0; i < splitData.length; i++){
						TrainingData[set][line][i] = Integer.parseInt(splitData[i]);
					}
					line++;
				}
			}
			TDR.close();
			//Train the Classifier
			NeuralNetwork.buildClassifierWithTrainingData(TrainingData, Numbers);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		
		
		//Make Guesses
		int[][] results = NeuralNetwork.Categorize(NeuralNetwork.getDatatoClassify());
		
		//Print Results
		System.out.println("The results from the Categorize file is");
		for (int i = 0; i < results.length; i++){
			System.out.println("For data set " + (i + 1));
			for (int number: results[i]){
				System.out.println("    " + number);
			}
				
		}
	}
	/**
	 * Classifier state shared across calls: gamma and C feed Training, attrInfo keeps the
	 * attribute header for Categorize, and Categories keeps the label order used to read the class
	 * distribution.
	 */
	SMO svm = new SMO();
	double gamma = .01;
	double C = 1;
	FastVector attrInfo = new FastVector(); 
	int[] Categories;
	/**
	 * Turns labels into their decimal strings, which become the nominal values of the class
	 * attribute.
	 */
	public FastVector fastV(int[] data){
		FastVector result = new FastVector(data.length);
		for(int s : data)
			result.addElement(Integer.toString(s));
		return result;
	}
	/**
	 * Flattens each grid row by row into one comma-separated line ending with its label, e.g.
	 * [[1,0],[0,1]] with label 7 gives "1,0,0,1,7"; Training splits these lines back apart.
	 */
	public String[] MakeTrainingData(int[][][] Filled, int[] number){
		String[] ReturnValue = new String[Filled.length];
		for (int i = 0 ; i < Filled.length ; i++) {
			StringBuffer nextLine = new StringBuffer();
			for( int[] line : Filled[i]){
				for( int value : line){
					
					nextLine.append(Integer.toString(value) + ",");
				}
			}
			nextLine.append(number[i]);
			ReturnValue[i] = nextLine.toString();
		}
		return ReturnValue;
	}	
	public Attribute MakeCategoryAttribute(int[] UniqueCategories){
		return new Attribute("Categories", fastV(UniqueCategories));
	}
	/**
	 * Numeric attributes Pix0 to Pix(count-1), one per cell, come first and the class attribute
	 * last, matching the order of values in MakeTrainingData's lines.
	 */
	public FastVector MakeAttributeList(int count, Attribute Categories){
		FastVector ReturnValue = new FastVector();
		for (int i = 0; i < count; i++) {
			ReturnValue.addElement(new Attribute("Pix"+Integer.toString(i)));
		}
		ReturnValue.addElement(Categories);
		return ReturnValue;
	}
	
	public void Training(FastVector AttributeList, String[]TrainingData, Attribute Categories){
		// The option string is applied first so that the kernel and C set afterwards are the ones
		// in force when buildClassifier runs.
		String[] options = {"-N", "0", "-V", "-1"};
		try {
			svm.setOptions(options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Instances training = new Instances("TrainingData", AttributeList, TrainingData.length);
		training.setClass(Categories);
		// A copy of the attribute list is kept so Categorize can build instances with the same
		// header.
		attrInfo = new FastVector();
		for (int i = 0; i < AttributeList.size(); i++) {
		    attrInfo.addElement(AttributeList.elementAt(i));
		}
		for(String sdata : TrainingData) {
		    String[] values = sdata.split(",");
		    Instance instance = new DenseInstance(values.length);
		     
		    // Every value except the last is a pixel; the last is the label string, looked up
		    // among the class attribute's nominal values.
		    for(int i = 0; i < values.length-1; ++i)
		        instance.setValue(i, Double.parseDouble(values[i]));
		 
		    instance.setValue(Categories, values[values.length-1]);
		    training.add(instance);
		  }
		// Failures here and below are printed and training goes on, so svm may be left unbuilt.
		try {
			svm.setKernel(new RBFKernel(training,25007,gamma));
		} catch (Exception e) {
			e.printStackTrace();
		}
		svm.setC(C);
		try {
			svm.buildClassifier(training);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The pixel count is the first set's row count times its first row's length, so every grid
	 * must have that shape.
	 */
	public void buildClassifierWithTrainingData(int[][][] Filled, int[] Number){
		
		Categories = FindUniqueCategories(Number);
		Attribute CategoryAttribute = MakeCategoryAttribute(Categories);
		String[] TrainingData = MakeTrainingData(Filled, Number);
		FastVector AttributeList = MakeAttributeList(Filled[0].length * Filled[0][0].length,CategoryAttribute);
		
		Training(AttributeList,TrainingData,CategoryAttribute);
		
	}
	/**
	 * Returns each distinct label once in first-seen order, e.g. [3,1,3,2] gives [3,1,2]; the
	 * first element is read before the loop, so an empty array throws.
	 */
	public static int[] FindUniqueCategories(int[] Categories) {
		FastVector Collection = new FastVector();
		Collection.addElement(Categories[0]);
		Hashtable<Integer,Integer> dic = new Hashtable<Integer,Integer>();
		dic.put(Categories[0], 1);
		for( int cat : Categories){
			if(dic.get(cat) == null){
				Collection.addElement(cat);
				dic.put(cat, 1);
			}
		}
		int[] returnValue = new int[Collection.size()];
		for (int i = 0; i < Collection.size(); i++){
			returnValue[i] = (int)Collection.get(i);
		}
		return returnValue;
		
	}
	/**
	 * Returns the label at each index whose probability equals maxValue, stopping after size
	 * matches; index i maps to Categories[i] because the class values were made from Categories in
	 * that order.
	 */
	private int[] getGuesses(double[] classified, double maxValue, int size){
		int[] guesses = new int[size];
		int slot = 0;
		for (int i = 0; i < classified.length; i++){
			if (classified[i] == maxValue){
				guesses[slot] = Categories[i];
				if(++slot == size)
					return guesses;
			}
		}
		return guesses;
	}
	/**
	 * Builds one instance per grid against the saved header, leaving the class value unset, and
	 * asks svm for its class distribution.
	 */
	public int[][] Categorize(int[][][] Filled){
		int[][] returnValue = new int[Filled.length][];
		Instances classificationInstances = new Instances("toBeClassified", attrInfo, 1);
		int rowSize = Filled[0][0].length;
		
		for ( int i = 0; i < Filled.length; i++ ) {
			// one value per cell plus the class attribute
			Instance testInstance = new DenseInstance(Filled[i].length * rowSize + 1);
			testInstance.setDataset(classificationInstances);
			for( int j = 0; j < Filled[i].length ; j++ ){
				for( int c = 0; c < Filled[i][j].length ; c++){
					testInstance.setValue(j*rowSize + c, Filled[i][j][c]);
				}
			}
			double[] classified = new double[]{-1};
			try {
				classified = svm.distributionForInstance(testInstance);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// max starts at 0 and size counts ties, so [0.2, 0.4, 0.4] gives max 0.4 and size 2
			// and both labels are returned; if classification threw, the {-1} placeholder leaves
			// size 0 and the result is an empty array.
			double max = 0;
			int size = 0;
			for (double value : classified){
				if(value > max){
					max = value;
					size = 1;
				} else if(value == max){
					size++;
				}
			}
			returnValue[i] = getGuesses(classified, max, size);
			
			
		}
		
		return returnValue;
	}
	/**
	 * Tries ten gamma values by ten C values, retraining on Filled and scoring on the same sets; a
	 * pair is kept only when both accuracy and precision beat the best so far, which starts at
	 * 0.9. svm is left as a fresh untrained SMO, so the classifier must be rebuilt before
	 * Categorize.
	 */
	public void OptimizeSVMParam(int[][][] Filled, int[] Num) {
		// grid search over gamma and C
		double gamma_L = gamma;
		double bGamma = gamma;
		// gamma_L equals gamma here, so gamma_U is always 1; with the default 0.01 the gamma steps
		// are 0.01, 0.12, 0.23 and so on up to 1.0.
		double gamma_U = gamma / gamma_L;
		int M = 10;
		double C_L = C;
		double B_C = C;
		double bestAccuracy = .9;
		double bestPrecision = .9;
		for( int i = 0; i < M ; i++){
			gamma = gamma_L + (i)*(gamma_U - gamma_L)/(M-1);
			// C_L and B_C both start at C, so with the default C of 1 the range is 1 to 1 and
			// every C tried is 1.
			double C_U = B_C / C_L;
			for( int j = 0; j < M ; j++){
				C = C_L + j*(C_U - C_L)/(M-1);
				buildClassifierWithTrainingData(Filled,Num);
				int[][] Results = Categorize(Filled);
				double Accuracy = getAccuracy(Num, Results);
				double Precision = getPrecision(Results);
				if(bestAccuracy < Accuracy && bestPrecision < Precision){
					bGamma = gamma;
					B_C = C;
					bestAccuracy = Accuracy;
					bestPrecision = Precision;
				}
				// A new SMO replaces the trained one so the next pair starts from an unbuilt
				// classifier.
				svm = new SMO();
			}
		}
		gamma = bGamma;
		C = B_C;
	}
	/**
	 * Counts a set as correct when any of its guesses equals its label, divided by the number of
	 * sets; e.g. 3 of 4 sets right gives 0.75.
	 */
	private double getAccuracy(int[] Control, int[][] Results){
		int numCorrect = 0;
		for (int i = 0; i < Control.length; i++){
			for(int Cat : Results[i]){
				if(Control[i] == Cat){
					numCorrect++;
				}
			}
		}
		return (double)numCorrect / Control.length;
	}
	/**
	 * Scores 1 minus the extra guesses per set: guess counts 1,1,2,1 give one extra over four
	 * sets, so 0.75; an empty guess list counts as minus one.
	 */
	private double getPrecision(int[][] Results){
		int Overguess = 0;
		for(int[] CatList : Results){
			Overguess += CatList.length - 1;
		}
		
		return 1 - ((double)Overguess / Results.length);
	}

}
