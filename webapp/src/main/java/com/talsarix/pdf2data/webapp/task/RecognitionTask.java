/*
 * Runs recognition of a document against a template as a Callable, so an executor can run it and
 * return the result through a Future. call() looks up the method named recognizeImpl declared on
 * Recognizer and invokes it by reflection on a new Recognizer instance. It returns that method's
 * map of nested TPIGroup lists, cast unchecked.
 */
package com.talsarix.pdf2data.webapp.task;

import com.talsarix.pdf2data.DocumentSource;
import com.talsarix.pdf2data.io.Recognizer;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.template.Template;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class RecognitionTask implements Callable<Map<String, List<List<TPIGroup>>>> {

  Template template;
  DocumentSource templateSource;

  public RecognitionTask(Template template, DocumentSource templateSource){
    this.template = template;
    this.templateSource = templateSource;
  }

  @Override
  public Map<String, List<List<TPIGroup>>> call() throws ExecutionException {
    try {
      Class clazz = Class.forName(Recognizer.class.getName());
      Method method = clazz.getDeclaredMethod("recognizeImpl", Template.class, DocumentSource.class);
      // Lets invoke reach recognizeImpl whatever access modifier it is declared with.
      method.setAccessible(true);
      return (Map<String, List<List<TPIGroup>>>)method.invoke(new Recognizer(), template, templateSource);
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      // All four reflective failures become one checked ExecutionException with the original as
      // cause. An exception thrown inside recognizeImpl arrives here wrapped in
      // InvocationTargetException, so it sits one level deeper in the cause chain.
      throw new ExecutionException(e);
    }
  }
}
