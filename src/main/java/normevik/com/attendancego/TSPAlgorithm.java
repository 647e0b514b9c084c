/*
 * Orders route markers with a greedy nearest-neighbour walk over great-circle distances. tspMain
 * fills a 1-based distance matrix from the markers using CalculationByDistance and passes it to
 * tsp. tsp starts at node 1, repeatedly moves to the nearest unvisited node and returns the nodes
 * in the order it visits them. Row and column 0 stay unused, and node n stands for marker n-1 of
 * the list.
 */
package normevik.com.attendancego;

import normevik.com.attendancego.pojo.routepoipojo.RouteMarkerModel;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Stack;

public class TSPAlgorithm{
    private int numberOfNodes;
    /**
     * Instance field, so each tsp call needs a fresh TSPAlgorithm, as tspMain creates.
     */
    ArrayList<Integer> arrlist=new ArrayList<Integer>();
    private Stack<Integer> stack;

    static Context context;

    public TSPAlgorithm() {
        stack = new Stack<Integer>();
    }

    /**
     * Node 1 is the start and is not added to the result, so n markers yield n-1 node numbers.
     * Example: from node 1, node 2 is 5 away and node 3 is 2 away, so the walk goes 1→3→2 and
     * returns [3, 2]. Ties go to the lowest index because the comparison is strict.
     */
    public ArrayList<Integer>  tsp(double adjacencyMatrix[][])
    {
        // Row 1 is read for the size, so the matrix needs at least two rows.
        numberOfNodes = adjacencyMatrix[1].length - 1;

        int[] visited = new int[numberOfNodes + 1];
        visited[1] = 1;
        stack.push(1);
        int element, dst = 0, i;
        double min = Integer.MAX_VALUE;
        boolean minFlag = false;




        // The stack top is the current node. After a move the loop continues from the new node.
        // Each scan covers all unvisited nodes, so a move is found until every node is visited;
        // after that each pass pops one node until the stack is empty.
        while (!stack.isEmpty())
        {

            element = stack.peek();
            i = 1;
            min = Integer.MAX_VALUE;
            while (i <= numberOfNodes){

                // Every unvisited marker counts, however near, so each one ends up in the result.
                if (visited[i] == 0)
                {
                    if (min > adjacencyMatrix[element][i]){
                        min = adjacencyMatrix[element][i];
                        dst = i;
                        minFlag = true;
                    }
                }
                i++;
            }
            if (minFlag){
                visited[dst] = 1;
                stack.push(dst);
                arrlist.add(dst);
                minFlag = false;
                continue;
            }

            stack.pop();
        }
        return arrlist;

    }

    /**
     * tspMarkerList must hold at least one marker. With none the matrix is 1×1, and tsp fails when
     * it reads row 1.
     */
    public static ArrayList<Integer> tspMain(List<RouteMarkerModel> tspMarkerList,Context tspcontext){

        ArrayList<Integer> arrayList = null;

        // Stores the application context statically for the error Toast, rather than the caller's
        // context.
        context = tspcontext.getApplicationContext();

        try{

            int user_input = tspMarkerList.size();

            int number_of_nodes = user_input + 1;
            double adjacency_matrix[][] = new double[number_of_nodes][number_of_nodes];

            int outerNum,innerNum;


            for (outerNum = 1; outerNum <= number_of_nodes - 1; outerNum++)
            {
                RouteMarkerModel routeMarkerModel1 = tspMarkerList.get(outerNum - 1);
               LatLng latLng1 = new LatLng(routeMarkerModel1.getRouteMarkerLatitude(), routeMarkerModel1.getRouteMarkerLongitude());

                for (innerNum = 1; innerNum <= number_of_nodes - 1; innerNum++) {

                    RouteMarkerModel routeMarkerModel2 = tspMarkerList.get(innerNum - 1);

                    LatLng latLng2 = new LatLng(routeMarkerModel2.getRouteMarkerLatitude(), routeMarkerModel2.getRouteMarkerLongitude());

                    // Diagonal entries are 0, but tsp never picks them because the current node is
                    // already visited.
                    adjacency_matrix[outerNum][innerNum] = CalculationByDistance(latLng1, latLng2);


                }
            }

            for (outerNum = 1; outerNum <= number_of_nodes - 1; outerNum++) {
                for (innerNum = 1; innerNum <= number_of_nodes - 1; innerNum++) {
                    if(adjacency_matrix[outerNum][innerNum] == 1 && adjacency_matrix[innerNum][outerNum] == 0){
                        adjacency_matrix[innerNum][outerNum] = 1;
                    }
                }
            }

            //TSP the link (path) between from one point to another point
            arrayList = new TSPAlgorithm().tsp(adjacency_matrix);

        }catch (InputMismatchException inputMismatch)
        {
            Toast.makeText(context, "TSP Algorithm Error", Toast.LENGTH_SHORT).show();
        }

        return arrayList;

    }

    /**
     *
     * @param StartP : Starting Point -> latLng1.latitude latLng1.longitude
     * @param EndP : Ending Point -> latLng2.latitude latLng2.longitude
     * @return distance -> in Kms
     */
    public static double CalculationByDistance(LatLng StartP, LatLng EndP) {
        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        // Haversine formula with a mean radius of 6371 km, so the result is in kilometres.
        // Example: two points one degree of latitude apart give dLat ≈ 0.017453, a ≈ 7.615e-5, c ≈
        // 0.017453 and a distance of about 111.19 km.
        int Radius = 6371;// radius of earth in Km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult = Radius * c;
        double km = valueResult / 1;
        // kmInDec and meterInDec only feed the log line. The "####" pattern rounds each value to a
        // whole number with half-even rounding before it is parsed back.
        DecimalFormat newFormat = new DecimalFormat("####");
        int kmInDec =  Integer.valueOf(newFormat.format(km));
        double meter = valueResult % 1000;
        int meterInDec = Integer.valueOf(newFormat.format(meter));
        Log.i("Radius Value", valueResult + "   KM  " + kmInDec
                + " Meter   " + meterInDec);

        return valueResult;
    }

}
