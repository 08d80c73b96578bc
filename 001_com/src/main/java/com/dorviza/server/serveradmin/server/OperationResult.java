/*
 * Reports the outcome of one operation on one host and subject, given as a Status and, when it
 * failed, the Exception. The two-argument constructor leaves the status null until setStatus is
 * called. The constructors' pDomain argument is stored as the host. Setters are package-private,
 * so only this package changes a result after it is built.
 */
package com.dorviza.server.serveradmin.server;

public class OperationResult {
	
	public enum Subject {
		BGMD,
		TOMCAT,
		APPSRV,
		RESOURCE,
		CONTAINER
	}

	public enum Status {
		OK,
		EXCEPTION,
		NEEDSINTERVENTION
	}

	private String iHost;
	private Subject iSubject;
	private Status iStatus;
	private Exception iException;

	OperationResult(String pDomain, Subject pSubject) {
		iHost = pDomain;
		iSubject = pSubject;
	}

	OperationResult(String pDomain, Subject pSubject, Status pStatus) {
		iHost = pDomain;
		iSubject = pSubject;
		iStatus = pStatus;
	}

	OperationResult(String pDomain, Subject pSubject, Status pStatus, Exception pException) {
		iHost = pDomain;
		iSubject = pSubject;
		iStatus = pStatus;
		iException = pException;
	}

	void setStatus(Status pStatus) {
		iStatus = pStatus;
	}

	void setException(Exception pException) {
		iException = pException;
	}

	public String getHost() {
		return iHost;
	}

	public Subject getSubject() {
		return iSubject;
	}

	public Status getStatus() {
		return iStatus;
	}

	public Exception getException() {
		return iException;
	}

	@Override
	public String toString() {
		return "OperationResult [iHost=" + iHost + ", iSubject=" + iSubject + ", iStatus=" + iStatus + ", iException=" + iException + "]";
	}

}
