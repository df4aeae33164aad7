/*
 * Prints a fixed greeting to standard output when run.
 */
package com.cylatec.beliefbase.chisquare;

public class App 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
