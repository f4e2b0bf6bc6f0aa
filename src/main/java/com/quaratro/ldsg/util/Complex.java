/*
 * A mutable complex number whose arithmetic returns new values and leaves both operands unchanged.
 */
package com.quaratro.ldsg.util;

public class Complex {
	public double real;
	public double imag;
	public Complex(){
		real = 0;
		imag = 0;
	}
	public Complex(double real){
		this.real = real;
		this.imag = 0;
	}
	
	/**
	 * Rounds the magnitude to the nearest integer: 3+4i gives 5, and 1+1i (about 1.414) gives 1.
	 */
	public int modulus(){
		double modVal = Math.sqrt(real * real + imag * imag);
		return (int)Math.round(modVal);
	}
	
	public Complex multiply(Complex c){
		Complex ret = new Complex();
		ret.real = real * c.real - imag * c.imag;
		ret.imag = real * c.imag + imag * c.real;
		
		return ret;
	}
	
	public Complex add(Complex c){
		Complex ret = new Complex();
		
		ret.real = real + c.real;
		ret.imag = imag + c.imag;
		
		return ret;
	}
	
	public Complex subtract(Complex c){
		Complex ret = new Complex();
		
		ret.real = real - c.real;
		ret.imag = imag - c.imag;
		
		return ret;
	}
}
