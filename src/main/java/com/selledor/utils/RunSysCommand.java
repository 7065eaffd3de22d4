/*
 * Turns a short keyword plus argument text into a Linux diagnostic command line, and runs a
 * command line while collecting its standard output as text.
 */
package com.selledor.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RunSysCommand {

  /**
   * Runtime.exec(String) splits the line on whitespace and starts the program directly, with no
   * shell, so quotes, pipes and redirection reach it as plain arguments. Only stdout is read, each
   * line ending with \n. Any exception comes back as a message string rather than being thrown.
   */
  public static String runCommand(String command) throws Exception {
    StringBuffer infoBuffer = new StringBuffer();
    try {
        Runtime rt = Runtime.getRuntime();
        Process p = rt.exec(command);
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String s = "";
        while((s = br.readLine())!=null) {
          infoBuffer.append(s).append("\n");
        }
    }
    catch(Exception e) {
      return "命令执行出错："+e.toString();
    }
    return infoBuffer.toString();
  }

  public static String checkCommand(String command,String parameter) throws Exception {
    String commandStr = "";
    // An unknown keyword returns an empty string. parameter must not be null for the keywords that
    // call length() on it; the others append it as it stands, so null becomes the text null.
    if(command.equals("catversion")) {
        commandStr = "cat /proc/version";
    }
    else if(command.equals("catcpuinfo")) {
        commandStr = "cat /proc/cpuinfo";
    }
    else if(command.equals("catmeminfo")) {
        commandStr = "cat /proc/meminfo";
    }
    else if(command.equals("catloadavg")) {
        commandStr = "cat /proc/loadavg";
    }
    else if(command.equals("catstat")) {
        commandStr = "cat /proc/stat";
    }
    else if(command.equals("free")) {
        commandStr = "free "+parameter;
    }
    else if(command.equals("vmstat")) {
        commandStr = "vmstat "+parameter;
    }
    else if(command.equals("smartctl")) {
        if(parameter.length()==0) parameter="-a /dev/hda";
        commandStr = "smartctl "+parameter;
    }
    else if(command.equals("df")) {
        if(parameter.length()==0) parameter="-v";
        commandStr = "df "+parameter;
    }
    else if(command.equals("top")) {
        commandStr = "top "+parameter;
    }
    else if(command.equals("netstat")) {
        if(parameter.length()==0) parameter="-an";
        commandStr = "netstat "+parameter;
    }
    else if(command.equals("ping")) {
        // The leading space lets a -c at the very start still match. For example, '-c 2 host' is
        // kept as is, while 'host' becomes '-c 4 host', so ping is always given a count.
        if((" "+parameter).indexOf(" -c")<0) parameter="-c 4 "+parameter;
        commandStr = "ping "+parameter;
    }
    else if(command.equals("catlog")) {
      commandStr = "tail "+parameter;
    }
    return commandStr;
  }

  public static void main(String[] args) throws Exception {
    try
    {
        Runtime rt = Runtime.getRuntime();
        Process p = rt.exec("type ");
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String s = "";
        while((s = br.readLine())!=null) {
          System.out.println(s);
        }
    }
    catch(Exception e) {
      System.out.println(e.toString());
    }
  }
}
