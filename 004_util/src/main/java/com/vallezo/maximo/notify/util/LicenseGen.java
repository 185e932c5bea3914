/*
 * Command-line tool that builds a License from flags, signs it, and prints the XML to standard
 * output or writes it to a file. Options are parsed with JSAP; on a parse error the messages,
 * usage and help go to standard error and the JVM exits with status 1. Otherwise the license is
 * filled from the parsed values, signed through LicenseSigner.signLicense, and marshalled with
 * formatted output.
 */
package com.vallezo.maximo.notify.util;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.stringparsers.DateStringParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

public class LicenseGen {

	public static void main(String[] args) {
		try{
			JSAP jsap = new JSAP();
			// Values are split on commas, so -a A,B gives two applications.
			FlaggedOption opt1 = new FlaggedOption("applications")
					.setStringParser(JSAP.STRING_PARSER)
					.setRequired(false)
					.setShortFlag('a')
					.setLongFlag("applications")
					.setList(true)
					.setListSeparator(',');
			opt1.setHelp("A comma delimited list of applications that will be valid for use with Informer.");
			jsap.registerParameter(opt1);
			FlaggedOption opt2 = new FlaggedOption("development")
					.setStringParser(JSAP.BOOLEAN_PARSER)
					.setRequired(false)
					.setShortFlag('d')
					.setLongFlag("development")
					.setDefault("false");
			opt2.setHelp("Flag to inidcate that the license is indended for development purposes.");
			jsap.registerParameter(opt2);
			DateStringParser dsp = DateStringParser.getParser();
			// Dates are read as month, day and year separated by slashes.
			dsp.setProperty("format", "M/d/yyyy");
			FlaggedOption opt3 = new FlaggedOption("expdate")
					.setRequired(false)
					.setShortFlag('e')
					.setLongFlag("expires")
					.setStringParser(dsp);
			opt3.setHelp("Date when the license will expire.");
			jsap.registerParameter(opt3);
			FlaggedOption opt4 = new FlaggedOption("licensee")
					.setStringParser(JSAP.STRING_PARSER)
					.setRequired(true)
					.setShortFlag('l')
					.setLongFlag("licensee");
			opt4.setHelp("The name of the licensee.");
			jsap.registerParameter(opt4);
			FlaggedOption opt5 = new FlaggedOption("users")
					.setStringParser(JSAP.INTEGER_PARSER)
					.setRequired(false)
					.setShortFlag('c')
					.setLongFlag("usercount")
					.setDefault("-1");
			opt5.setHelp("The number of named users that can be used with Informer.");
			jsap.registerParameter(opt5);
			FlaggedOption opt6 = new FlaggedOption("path")
					.setStringParser(JSAP.STRING_PARSER)
					.setRequired(false)
					.setShortFlag('p')
					.setLongFlag("path");
			opt6.setHelp("The output path for the license, if not specified the result is printed to the console.");
			jsap.registerParameter(opt6);
			FlaggedOption opt7 = new FlaggedOption("devices")
					.setStringParser(JSAP.INTEGER_PARSER)
					.setRequired(false)
					.setShortFlag('m')
					.setLongFlag("devicecount")
					.setDefault("-1");
			jsap.registerParameter(opt7);

			JSAPResult config = jsap.parse(args);
			if ( !config.success() ) {
				System.err.println();
				for ( Iterator<?> i = config.getErrorMessageIterator() ; i.hasNext() ; ) {
					System.err.println(i.next());
				}
				System.err.println();
				System.err.println("Usage: java " + LicenseGen.class.getName());
				System.err.println("                " + jsap.getUsage());
				System.err.println();
				System.err.println(jsap.getHelp());
				System.exit(1);
				
			}
			License lic = new License();
			// Applications are only added when the option was given, so otherwise the license has
			// no applications element.
			if (config.getString("applications") != null) {
				Object[] applist = config.getObjectArray("applications");
				if (applist != null) {
					for(Object app:applist) {
						lic.addApplication(app.toString());
					}
				}
			}
			// Only a true flag is stored, so false leaves the development element out of the XML
			// instead of writing false.
			if (config.getBoolean("development")) lic.setDevelopment(config.getBoolean("development"));
			if (config.getDate("expdate") != null) lic.setExpDate(config.getDate("expdate"));
			lic.setLicensee(config.getString("licensee"));
			lic.setUserCount(config.getInt("users"));
			lic.setDeviceCount(config.getInt("devices"));
			OutputStream os = System.out;
			if (config.getString("path") != null) {
				final File f = new File(config.getString("path"));
				// Missing parent directories are created; a bare file name has no parent and is
				// written relative to the working directory.
				if (f.getParentFile() != null && !f.getParentFile().exists()) f.getParentFile().mkdirs();
				os = new FileOutputStream(f);
			}
			// Signing comes after every field is set, because the hash is generated from the
			// license as it stands at this point.
			LicenseSigner.signLicense(lic);
			JAXBContext ctx = JAXBContext.newInstance(License.class);
			Marshaller m = ctx.createMarshaller();
			// Marshals directly rather than through toString, so no comment is written.
			m.setProperty("jaxb.formatted.output", true);
			m.marshal(lic, os);
		}
		catch(Exception e){
			// Errors are printed with their stack trace and main then returns normally.
			e.printStackTrace();
		}
	}

}
