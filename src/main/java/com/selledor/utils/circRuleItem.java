/*
 * Holds the key fields of one circulation rule together with its loan settings.
 */
package com.selledor.utils;

class circRuleItem 
{
	public circRuleItem(){}

	String libcode; 	
	String readertype; 	
	String cirtype; 		
	String ruleno;			
	String localcode;	
	
	public loanRuleItem lrItem = new loanRuleItem(); 	//借阅规则
	
}
