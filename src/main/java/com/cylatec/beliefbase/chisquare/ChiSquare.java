/*
 * Runs contingency-table significance tests and logistic-regression odds ratios in one embedded R
 * session, plus a pinyin helper. Class loading starts the engine, writes the R function
 * definitions to init.R and sources them, so every later call depends on those functions in that
 * shared session. calculate and chifisher2 render a table as R call text and read back a p-value.
 * or and or2 pass data through a temporary JSON file or assigned R variables and parse the JSON
 * that R returns.
 */
package com.cylatec.beliefbase.chisquare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.Rengine;

public class ChiSquare{
	
	private static Rengine re = null;
	static {
		// --vanilla skips R's saved workspace and profile files; false tells JRI not to run R's
		// main loop, and null installs no console callbacks.
		re = new Rengine(new String[]{"--vanilla"}, false, null);

		if (!re.waitForR()) {
			throw new RuntimeException("Cannot load R");
		}
		// chifisher picks a test from the smallest expected cell: at least 5 gives plain
		// chi-square, below 1 gives Fisher, otherwise Yates-corrected chi-square. ORcompute(2) fit
		// a binomial glm with the first column as outcome and return exp of the non-intercept
		// coefficients as JSON.
		String init = "library(stats)\n" + 
				"library(rjson)\n" + 
				"#input contingence table: a,b,c,d\n" + 
				"#output pvalue of chi.test or fisher test\n" + 
				"chifisher=function(a,b,c,d){\n" + 
				"  n=sum(a,b,c,d)\n" + 
				"  E.a=((a+b)*(a+c))/n\n" + 
				"  E.b=((a+b)*(b+d))/n\n" + 
				"  E.c=((a+c)*(c+d))/n\n" + 
				"  E.d=((b+d)*(c+d))/n\n" + 
				"  E=min(E.a,E.b,E.c,E.d)\n" + 
				"  if (E>=5){\n" + 
				"    result=chisq.test(t(matrix(c(a,b,c,d),nrow =2)),correct = F)\n" + 
				"  }else{\n" + 
				"    if(E<1){\n" + 
				"      result=fisher.test(t(matrix(c(a,b,c,d),nrow =2)))\n" + 
				"    }else{\n" + 
				"      result=chisq.test(t(matrix(c(a,b,c,d),nrow =2)),\n" + 
				"                        correct  = T)\n" + 
				"    }\n" + 
				"  }\n" + 
				"  return(result$p.value)\n" + 
				"}\n" + 
				"\n" + 
				"\n" + 
				"ORcompute=function(jsonPath){\n" + 
				"    result <- fromJSON(file = jsonPath)\n" + 
				"    # Convert JSON file to a data frame.\n" + 
				"    json_data_frame <- as.data.frame(result)\n" + 
				"    testset=json_data_frame\n" + 
				"    phy=testset[,1]\n" + 
				"    f=as.formula(paste(\"phy ~ \", paste(colnames(testset)[-1], collapse = \"+\")))\n" + 
				"    glm.fits=glm(f,data = testset,family = binomial)\n" + 
				"    #pvalue=c(summary(glm.fits)[[12]][,4])\n" + 
				"    OR=exp(summary(glm.fits)[[12]][,1])\n" + 
				"    #CI=confint.lm(glm.fits)\n" + 
				"    #result=cbind(pvalue,OR,CI)\n" + 
				"    #在某些因素下出现NA，暂时未找到统计学原因\n" + 
				"    \n" + 
				"    ##以下代码仅供演示说明，计算得到的OR的第一个值不要，其它值为需要的结果\n" + 
				"    OR=OR[-(1)]\n" + 
				"    json_str<-toJSON(OR)\n" + 
				"    return(json_str)\n" + 
				"}\n" + 
				"\n" + 
				"\n" + 
				"ORcompute2=function(testset){\n" + 
				"    phy=testset[,1]\n" + 
				"    f=as.formula(paste(\"phy ~ \", paste(colnames(testset)[-1], collapse = \"+\")))\n" + 
				"    glm.fits=glm(f,data = testset,family = binomial)\n" + 
				"    #pvalue=c(summary(glm.fits)[[12]][,4])\n" + 
				"    OR=exp(summary(glm.fits)[[12]][,1])\n" + 
				"    #CI=confint.lm(glm.fits)\n" + 
				"    #result=cbind(pvalue,OR,CI)\n" + 
				"    #在某些因素下出现NA，暂时未找到统计学原因\n" + 
				"    \n" + 
				"    ##以下代码仅供演示说明，计算得到的OR的第一个值不要，其它值为需要的结果\n" + 
				"    OR=OR[-(1)]\n" + 
				"    json_str<-toJSON(OR)\n" + 
				"    return(json_str)\n" + 
				"}\n" + 
				"chifisher2=function(m){\n" + 
				"n=length(m)\n" + 
				"sum.row=apply(m,1,function(i){return(sum(i)/sum(m))})\n" + 
				"sum.col=apply(m,2,function(i){return(sum(i))})\n" + 
				"E=apply(matrix(sum.row),1,function(i){return(i*sum.col)})\n" + 
				"E.min=min(E)\n" + 
				"t=n*0.8\n" + 
				"if (sum(E>=5)<t){\n" + 
				"  result=fisher.test(m)\n" + 
				"}else{\n" + 
				"  if (E.min<1){\n" + 
				"    result=fisher.test(m)\n" + 
				"  }else{\n" + 
				"    result=chisq.test(m, correct  = T)\n" + 
				"  }\n" + 
				"}\n" + 
				"return(result$p.value)\n" + 
				"}\n";
		// init.R in the working directory is overwritten; its path reaches R as a variable, so
		// quotes or backslashes in it need no escaping.
		FIleHelper.WriteStrng2File(init, "./init.R");
		File file = new File("./init.R");
		re.assign("initPath", file.getAbsolutePath());
		exceteR("source(initPath)");
		
	}
	/**
	 * Returns null for a missing file; otherwise echoes the script to stdout and evaluates it.
	 */
	public static REXP exceteR(File file) {
		if(file.exists()) {
			String fileString = FIleHelper.ReadStringFromPath(file.getAbsolutePath());
			System.out.println(fileString);
			return exceteR(fileString);
		}
		return null;
	}
	/**
	 * The newline before the closing brace stops a script whose last line is an R comment from
	 * commenting out the brace.
	 */
	public static REXP exceteR(String script) {
		
		// Rengine.eval parses only the first expression; braces make a whole script one.
		return re.eval("{" + script + "\n}");
	}
	public static void end() {
		re.end();
	}
	/**
	 * Cells are passed in row order a b; c d. Example: calculate(7, 1384, 7, 973) sends
	 * chifisher(7.0,1384.0,7.0,973.0); the smallest expected count is 14×980/2371 ≈ 5.79, so R
	 * runs the uncorrected chi-square.
	 */
	public static double calculate(double p,double q,double r,double s) {
		StringBuilder builder = new StringBuilder();
		builder.append("chifisher(").append(p).append(",").append(q)
		.append(",").append(r).append(",").append(s).append(")");
		return exceteR(builder.toString()).asDouble();
	}
	/**
	 * Rows are flattened in order and rebuilt with byrow=T, so [[1,2],[3,4]] becomes
	 * chifisher2(matrix(c(1.0,2.0,3.0,4.0),ncol=2,byrow=T)). In R, Fisher is used when under 80%
	 * of expected counts reach 5 or any is below 1.
	 */
	public static double chifisher2(JSONArray params) {
		
		StringBuilder builder = new StringBuilder();
		builder.append("chifisher2(matrix(c(");
		for (int i = 0; i < params.size(); i++) {
			JSONArray array = params.getJSONArray(i);
			if(array.size() !=2) {
				throw new RuntimeException("必须是2个数");
			}else {
				
				for (int j = 0; j < array.size(); j++) {
					builder.append(array.getDouble(j));
					if(j != array.size()-1) {
						builder.append(",");
					}
				}
			}
			
			// The closing text follows only the last row, so at least one row is needed for a
			// complete expression.
			if(i != params.size()-1) {
				builder.append(",");
			}else {
				builder.append("),ncol=2,byrow=T))");
			}
		}
		return exceteR(builder.toString()).asDouble();
		
	}
	
	private static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
	private static HashMap<String,String> staticPinyinMap = new  HashMap<String,String>();
	
	/**
	 * Returns the first toneless reading of a Chinese character; when pinyin4j yields none or
	 * rejects the format, the character itself comes back.
	 */
	public static String getCharacterPinYin(char c) {
	    
		
	
        // 输出设置：不带声调
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        
        String[] pinyin = null;
        
        try {
            pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        
        // 如果c不是汉字，toHanyuPinyinStringArray会返回null
        if (pinyin == null) return String.valueOf(c);
        
        // 只取一个发音，如果是多音字，仅取第一个发音
        return pinyin[0];
    }
	
    /**
     * Joins per-character readings without separators, so "ab中" gives "abzhong"; removing colons
     * turns pinyin4j's ü spelling "lu:" into "lu".
     */
    public static String getCharacterPinYin(String text) {
    	String rString = staticPinyinMap.get(text);
    	if(rString != null) {
    		return rString;
    	}
    	char[] chars = text.toCharArray();
    	StringBuilder builder = new StringBuilder();
    	for (char d : chars) {
			builder.append(ChiSquare.getCharacterPinYin(d));
		}
    	return builder.toString().replaceAll(":", "");
    }
    
    /**
     * Pivots records into column arrays, e.g. [{y:1,x:0},{y:0,x:1}] with header [y,x] becomes
     * {y:[1,0],x:[0,1]}, in a randomly named file that the finally block deletes after success or
     * failure.
     */
    public static JSON or(JSONArray jsonArray ,JSONArray header) throws Exception {
    	
    	long start = System.currentTimeMillis();
    	UUID uuid = UUID.randomUUID();
    	File tempFile = new File("./"+uuid.toString()+".json");
    	re.assign("jsonPath", tempFile.getAbsolutePath());
    	
    	try {
    		// Insertion order keeps header order, which ORcompute needs to take the first column
    		// as outcome.
    		JSONObject res = new JSONObject(10,true);
    		for (int i = 0; i < jsonArray.size(); i++) {
    			
    			JSONObject object = jsonArray.getJSONObject(i);
    			for (int j = 0; j < header.size(); j++) {
    				String key = header.getString(j);
    				// A record lacking a key adds null, so every column keeps the same length.
    				Object value = object.get(key);
    				JSONArray array = res.getJSONArray(key);
    				if(array == null) {
    					array = new JSONArray();
    					res.put(key, array);
    				}
    				array.add(value);
    			}
    		}
    		FIleHelper.WriteStrng2File(res.toJSONString(), tempFile.getAbsolutePath());
    		String command = "ORcompute(jsonPath)";
    		
    		long computeStart = System.currentTimeMillis();
    		REXP rexp = re.eval(command);
    		System.out.println(new StringBuilder("计算：")
    				.append(System.currentTimeMillis() - computeStart));
    		String reString = rexp.asString();
    		JSONObject jsonObject = JSONObject.parseObject(reString);
    		System.out.println(new StringBuilder("耗时：")
    				.append(System.currentTimeMillis() - start));
    		return jsonObject;
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			if(tempFile.exists()) {
				tempFile.delete();
			}
		}
    	
    }
    /**
     * The first row holds column names and the remaining rows numeric values; data reaches R as
     * assigned vectors instead of a file.
     */
    public static JSON or2(JSONArray jsonArray) throws Exception {
    	
    	long start = System.currentTimeMillis();
    	StringBuilder columnSymbols = new StringBuilder();
    	
    	JSONArray header = jsonArray.getJSONArray(0);
		int size = jsonArray.size()-1;
		String[] names = new String[header.size()];
		for (int i = 0; i < header.size(); i++) {
			
			names[i] = header.getString(i);
			// Each column becomes a double vector orColumn0, orColumn1, …; with three columns the
			// call is ORcompute2(data.frame(setNames(list(orColumn0, orColumn1, orColumn2),
			// orColumnNames))).
			double[] column = new double[size];
			for (int j = 1; j < size+1; j++) {
				JSONArray array = jsonArray.getJSONArray(j);
				column[j-1] = array.getDoubleValue(i);
			}
			String symbol = "orColumn" + i;
			re.assign(symbol, column);
			columnSymbols.append(symbol);
			if(i != header.size()-1) {
				columnSymbols.append(", ");
			}
		}
		// setNames gives the data frame the header names, which ORcompute2 uses to build its
		// formula.
		re.assign("orColumnNames", names);
		
		StringBuilder command = new StringBuilder("ORcompute2(data.frame(setNames(list(")
				.append(columnSymbols)
				.append("), orColumnNames)))");
		
		try {
			
			long computeStart = System.currentTimeMillis();
			REXP rexp = re.eval(command.toString());
			System.out.println(new StringBuilder("计算：")
					.append(System.currentTimeMillis() - computeStart));
			String reString = rexp.asString();
			JSONObject jsonObject = JSONObject.parseObject(reString);
			System.out.println(new StringBuilder("or方法总耗时：")
					.append(System.currentTimeMillis() - start));
			return jsonObject;
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
    }

	public static void test() throws Exception {

		
	}
	public static void main( String[] args ) throws Exception
    {
		
        // Prints the p-value from the worked example at calculate.
        System.out.println(calculate(7, 1384, 7, 973));
        exceteR("test(data.frame(a1=c('a',2,3)))");
		REXP rexp = exceteR("[2]");
		System.err.println(rexp);
		// Stops the shared engine before exit.
		end();
    }
    
	
}
