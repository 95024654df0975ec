// Example start: does the VAS host's part for one request. Arguments: the node class,
// "process" or "query", and the request JSON; prints the JSON that the node returns.
package com.velsalin.vas.host;

public class VASHost {

    public static void main(String[] args) throws Exception {
        VASNode node = (VASNode) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        System.out.println("process".equals(args[1]) ? node.process(args[2]) : node.query(args[2]));
    }
}
