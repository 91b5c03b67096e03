/*
 * Checked exception that ServerRequest raises when a server answers without success.
 */
package com.alrator.rosepay.backend;

public class NetworkFailed extends Exception{
    NetworkFailed(){
        super();
    }

    NetworkFailed(String msg){
        super(msg);
    }
}
