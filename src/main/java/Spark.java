/*
 * Reads weighted edges from a CSV, grows them into simple paths, and reports the start vertex with
 * the highest summed score. Each edge becomes a road keyed by (start, end) and holding its vertex
 * list and weight. A driver-side loop extends every road by one broadcast edge per pass,
 * multiplying weights, until a pass adds no roads. Each road's product is then turned into 1 -
 * product, and these are multiplied per (start, end) pair. The result is flipped back per start
 * vertex, summed, and the largest sum is printed.
 */
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class Spark {
    static Boolean isContinue = false;
    
	@SuppressWarnings("serial")
	public static void main(String[] args) throws IOException {
		// Runs in-process on all local cores, so the println calls inside foreach show up on the
		// driver console, in no fixed order.
		SparkConf conf = new SparkConf().setAppName("test").setMaster("local[*]");
		JavaSparkContext sc = new JavaSparkContext(conf);
		JavaRDD<String> textFile = sc.textFile("input/output.csv");
		JavaPairRDD<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>> L0 = textFile
				.mapToPair(line -> {
					   // Each line must hold at least three comma-separated fields: start vertex,
					   // end vertex and a decimal weight; a shorter line fails with an index error
					   // and a bad weight fails in the BigDecimal constructor.
					   String[] arr = line.split(",");
					   ArrayList<String> arrEdges = new ArrayList<String>(); 
					   arrEdges.add(arr[0]);
					   arrEdges.add(arr[1]);
					   return new Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>(new Tuple2<String, String>(arr[0], arr[1]), new Tuple2<ArrayList<String>, BigDecimal>(arrEdges, new BigDecimal(arr[2])));});
		
		// L0 debugger
        System.out.println();
        System.out.println("=================================");
        System.out.println("L0");
        System.out.println();
        L0.foreach(((VoidFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>>) a -> {
            System.out.println();
            System.out.println(a._1.toString() + ": " + a._2.toString());
            System.out.println();
        }));
        
        System.out.println();
        System.out.println("=================================");
        System.out.println();
        
       // Every edge's vertex pair and weight is collected to the driver and shipped to each task,
       // so the extension step can scan all edges from any road.
       Broadcast <List<Tuple2<ArrayList<String>, BigDecimal>>> broadcast_L0 = sc.broadcast(L0.values().collect());
     
       Long before;
       Long after;
       JavaPairRDD<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>> LN;
       // Extend roads by one edge until the number of roads stops growing
       do {
			// The count and the later collect are actions, so each pass re-runs the whole uncached
			// lineage back to the text file. For edges A-B and B-C, pass one goes from 2 roads to
			// 3 by adding A-B-C. Pass two stays at 3, so the loop ends.
			before = L0.count();
			LN = L0.flatMapToPair(((PairFlatMapFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>,Tuple2<String, String>,Tuple2<ArrayList<String>, BigDecimal>>)li -> {
				// get list edges value
		        List<Tuple2<ArrayList<String>, BigDecimal>> val_L0 = broadcast_L0.value();
		        List<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>> listRes = new ArrayList<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>>();
		        
		        // listRes is still empty here, so the incoming road is always re-emitted; this is
		        // why the road count can never shrink between passes.
		        if(!listRes.contains(li)) {
		        	listRes.add(li);
		        }
		        
		        // get list vertexes from li
		        ArrayList<String> arrRoad = new ArrayList<String>(li._2._1);
		        
		        for (Tuple2<ArrayList<String>, BigDecimal> edge : val_L0) {
		            ArrayList<String> EdgeVertexes = edge._1;
		            // An edge extends the road only if it leaves the road's current end vertex and
		            // does not revisit a vertex already on it. Roads whose vertex list was emptied
		            // in an earlier pass are never extended again.
		            if (li._1._2.equals(EdgeVertexes.get(0)) && !arrRoad.isEmpty() && !arrRoad.contains(EdgeVertexes.get(1))) {
		            	if(arrRoad.indexOf(EdgeVertexes.get(1)) == -1) {
		            	    ArrayList<String> arrTMP = new ArrayList<String>(arrRoad);
		            		arrTMP.add(EdgeVertexes.get(1));
			            	// The new road keeps its first vertex as the start, ends at the edge's
			            	// far vertex, and carries the product of weights, e.g. 0.5 * 0.6 =
			            	// 0.3.
			            	Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>> rs =
			            			new Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>
			            			(new Tuple2<String,String>(arrTMP.get(0), EdgeVertexes.get(1)), 
			            			new Tuple2<ArrayList<String>, BigDecimal> (arrTMP, li._2._2.multiply(edge._2)));
			            	
			            	if(listRes.contains(li)) {
			            		// Clearing li's vertex list marks it as already extended; it still
			            		// stays in the output with its key and weight.
			            		listRes.get(listRes.indexOf(li))._2._1.clear();
			            	}
			                listRes.add(rs);
			                isContinue = true;
		            	}
		            }
		        }
		        return listRes.iterator();
		    }));
			// after counts every road emitted in this pass, kept and new, and the loop repeats
			// only while that exceeds the count going in.
			after = (long) LN.collect().size();
			L0 = LN;
		}while(before < after);
       
        
		 // LN debugger
       System.out.println();
       System.out.println("=================================");
       System.out.println("LN");
       System.out.println();
       LN.foreach(((VoidFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>>) a -> {
           System.out.println();
           System.out.println(a._1.toString() + ": " + a._2.toString());
           System.out.println();
       }));
       
       System.out.println();
       System.out.println("=================================");
       System.out.println();
       
       JavaPairRDD<Tuple2<String, String>, BigDecimal> Lresult = LN.mapToPair(((PairFunction<Tuple2<Tuple2<String, String>, Tuple2<ArrayList<String>, BigDecimal>>, Tuple2<String, String>, BigDecimal>) li -> {
    	   // Each road's weight product becomes its complement, e.g. a road of weight 0.3 gives
    	   // 0.7.
    	   BigDecimal value = BigDecimal.ONE.subtract(li._2._2);
    	   return new Tuple2<Tuple2<String, String>, BigDecimal>(li._1, value);
       }));
       

       // Lresult debugger
       System.out.println();
       System.out.println("=================================");
       System.out.println("Lresult");
       System.out.println();
       Lresult.foreach(((VoidFunction<Tuple2<Tuple2<String, String>, BigDecimal>>) a -> {
           System.out.println();
           System.out.println(a._1.toString() + ": " + a._2.toString());
           System.out.println();
       }));
       
       System.out.println();
       System.out.println("=================================");
       System.out.println();
       
       // Values for the same (start, end) pair are multiplied, e.g. 0.8 * 0.7 = 0.56. A zero on
       // either side is skipped and the other value is returned unchanged.
       JavaPairRDD<Tuple2<String, String>, BigDecimal> Pij = Lresult.reduceByKey(((Function2<BigDecimal, BigDecimal, BigDecimal>) (pi, pj) -> {
    		   if(pi == null || pi != null && pi.doubleValue() == 0) return pj;
    		   if(pj == null || pj.doubleValue() == 0) return pi;
    		   return pi.multiply(pj);
    	   }));

       // Pij debugger
       System.out.println();
       System.out.println("=================================");
       System.out.println("Pij");
       System.out.println();
       Pij.foreach(((VoidFunction<Tuple2<Tuple2<String, String>, BigDecimal> >) p -> {
           System.out.println();
           System.out.println(p._1.toString() + ": " + p._2.toString());
           System.out.println();
       }));
       
       System.out.println();
       System.out.println("=================================");
       System.out.println();
       
       // Roads are regrouped by start vertex alone, and the combined value is flipped back. For
       // A-B at 0.8 and A-C-B at 0.3, the Lresult values are 0.2 and 0.7, Pij is 0.14, and Pi is
       // 0.86.
       JavaPairRDD<String, BigDecimal> Pi = Pij.mapToPair(((PairFunction<Tuple2<Tuple2<String, String>, BigDecimal>, String, BigDecimal>)pi -> {
    	   		return new Tuple2<String, BigDecimal>(pi._1._1, BigDecimal.ONE.subtract(pi._2));}));
       
       // Pi debugger
       System.out.println();
       System.out.println("=================================");
       System.out.println("Pi");
       System.out.println();
       Pi.foreach(((VoidFunction<Tuple2<String, BigDecimal>>) p -> {
           System.out.println();
           System.out.println(p._1.toString() + ": " + p._2.toString());
           System.out.println();
       }));
       
       System.out.println();
       System.out.println("=================================");
       System.out.println();
       
       // Sums the per-end-vertex values of each start vertex, so a start that reaches more ends
       // tends toward a larger total.
       JavaPairRDD<String, BigDecimal> P = Pi.reduceByKey(((Function2<BigDecimal, BigDecimal, BigDecimal>) (p1, p2) -> p1.add(p2)));

       // P debugger
       System.out.println();
       System.out.println("=================================");
       System.out.println("P");
       System.out.println();
       P.foreach(((VoidFunction<Tuple2<String, BigDecimal>>) p -> {
           System.out.println();
           System.out.println(p._1.toString() + ": " + p._2.toString());
           System.out.println();
       }));
       
       System.out.println();
       System.out.println("=================================");
       System.out.println();
       
       // Keeps the pair with the larger sum; on a tie, p2 wins, so which vertex is reported
       // depends on reduce order. An empty P makes reduce throw.
       Tuple2<String, BigDecimal> Result = P.reduce(((Function2<Tuple2<String, BigDecimal>,Tuple2<String, BigDecimal>, Tuple2<String, BigDecimal>>) (p1, p2) -> {
    	   if(p1._2.compareTo(p2._2) == 1) return p1;
    	   return p2;
       }));
       
       System.out.println();
       System.out.println("=================================");
       System.out.println();
       System.out.println("Result");
       System.out.println(Result._1 + ": " + Result._2.toString());
       System.out.println();
       System.out.println("=================================");
       System.out.println();
       
       // Stops the local Spark context only after all actions above have run.
       sc.close();
	}
}
