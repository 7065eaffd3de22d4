package com.selledor.servlets;

/**
 * The Z39.50 search's log category: superServ logs under this class's name.
 */
public class Z3950Search {
}
