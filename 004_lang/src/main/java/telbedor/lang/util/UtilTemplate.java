package telbedor.lang.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmeta.ActionContext;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

/**
 * FreeMarker templates over the variables of an ActionContext.
 */
public class UtilTemplate {
	private static final Configuration configuration = new Configuration(Configuration.VERSION_2_3_33);
	static {
		// Templates mostly make JSON and code: numbers without grouping (1024, not 1,024) and
		// booleans as true/false.
		configuration.setNumberFormat("computer");
		configuration.setBooleanFormat("c");
		// Errors reach the caller as TemplateException; they are not logged here as well.
		configuration.setLogTemplateExceptions(false);
	}
	
	/**
	 * Renders the template; a variable is looked up in the context when the template reads it.
	 */
	public static String processString(ActionContext actionContext, String template) throws IOException, TemplateException {
		TemplateHashModel model = new TemplateHashModel() {
			@Override
			public TemplateModel get(String key) throws TemplateModelException {
				return configuration.getObjectWrapper().wrap(actionContext.get(key));
			}

			@Override
			public boolean isEmpty() {
				return false;
			}
		};
		
		Template t = new Template("template", new StringReader(template), configuration);
		StringWriter writer = new StringWriter();
		t.process(model, writer);
		return writer.toString();
	}
}
