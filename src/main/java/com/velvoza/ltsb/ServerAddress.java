package com.velvoza.ltsb;

public class ServerAddress {
	private String host = null;
	private int httpPort = -1;
	private int httpsPort = -1;
	
	public ServerAddress(String host, int httpPort, int httpsPort){
		this.host = host;
		
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
	}
	
	public String getHost(){
		return this.host;
	}
	
	public void setHttpPort(int httpPort){
		this.httpPort = httpPort;
	}
	public int getHttpPort(){
		return this.httpPort;
	}
	
	public int getHttpsPort(){
		return this.httpsPort;
	}
	public void setHttpsPort(int httpsPort){
		this.httpsPort = httpsPort;
	}
	
	public String buildUrl(Boolean secure) {
        if (secure) {
            if (this.httpsPort > 0 && this.httpsPort <= 65535) {
                return "https://" + this.host + ":" + this.httpsPort +"/";
            }
        } else {
            if (this.httpPort > 0 && this.httpPort <= 65535) {
                return "http://" + this.host + ":" + this.httpPort +"/";
            }
        }
		return null;
	}
	
    @Override
    public String toString() {
        // "(null)" is shown in place of a missing host.
        return this.host != null? this.host : "(null)";
    }
}
