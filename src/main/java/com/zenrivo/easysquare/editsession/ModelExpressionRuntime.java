/*
 * Evaluates expression text in the context of a form element: evaluate parses each distinct source
 * once into a cache, finds the context element by uuid, and hands the expression a resolver that
 * looks identifiers up from that element. Forms register into a weak set, so a form drops out once
 * nothing else holds it. Elements are found through a uuid index of weak references, which
 * findElement rebuilds from every registered form whenever a lookup misses or hits a stale entry.
 */
package com.zenrivo.easysquare.editsession;

import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.jni.nrexpressionlib.EvaluationError;
import com.zenrivo.jni.nrexpressionlib.NRExpression;
import com.zenrivo.jni.nrexpressionlib.value.Value;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Evaluates expressions in the context of a form element. The element is found by its uuid in
 * the forms that registered themselves (Form.prepareData); identifiers are the refNames of the
 * elements reachable from it, "form" is the form itself.
 */
public class ModelExpressionRuntime {
    /**
     * Created eagerly at class load; the private constructor makes this the only instance.
     */
    private static final ModelExpressionRuntime INSTANCE = new ModelExpressionRuntime();

    /**
     * Used as a set: the Boolean value is only a placeholder, and the weak keys let a form be
     * collected without being unregistered.
     */
    private final Map<Form, Boolean> forms = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Entries may point to collected elements or to elements whose uuid has since changed, so
     * findElement checks both before trusting one.
     */
    private final Map<String, WeakReference<FormElement>> elements = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by the exact source text; entries are never removed here.
     */
    private final Map<String, NRExpression> parsed = Collections.synchronizedMap(new HashMap<>());

    private ModelExpressionRuntime() {
    }

    public static ModelExpressionRuntime getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the elements of the form known as evaluation contexts.
     */
    public void registerForm(Form form) {
        forms.put(form, Boolean.TRUE);
    }

    /**
     * @param contextUuid uuid of the element the expression belongs to; when it is unknown only
     *                    expressions without identifiers can be evaluated
     */
    public Value evaluate(String source, String contextUuid) throws EvaluationError {
        // The check and the put are separate steps, so two threads can both parse the same source;
        // the later put simply overwrites the earlier one.
        NRExpression expression = parsed.get(source);
        if (expression == null) {
            expression = NRExpression.parse(source);
            parsed.put(source, expression);
        }
        // A null or unknown uuid gives a null context, and resolve then rejects every identifier,
        // so only expressions without identifiers can still succeed.
        final FormElement context = contextUuid == null ? null : findElement(contextUuid);
        return expression.evaluate(name -> resolve(context, name));
    }

    /**
     * The refName lookup runs first, so an element with the refName "form" shadows the form
     * itself; "form" resolves to the form only when the context has a parent form.
     */
    private Value resolve(FormElement context, String name) throws EvaluationError {
        if (context == null) {
            throw new EvaluationError("Unknown identifier " + name + " (no context)");
        }
        FormElement element = context.findElementByRefName(name, null, false);
        if (element != null) {
            return element.getNrxValue();
        }
        if ("form".equals(name) && context.getParentForm() != null) {
            return context.getParentForm().getNrxValue();
        }
        throw new EvaluationError("Unknown identifier " + name);
    }

    /**
     * On a miss it rebuilds the whole index. An unknown uuid therefore costs a full rebuild on
     * every call and still returns null.
     */
    FormElement findElement(String uuid) {
        WeakReference<FormElement> ref = elements.get(uuid);
        FormElement element = ref == null ? null : ref.get();
        if (element != null && uuid.equals(element.getUuid())) {
            return element;
        }
        List<Form> known;
        // Iterating the keySet view of a synchronized map must hold the map's lock. Copying it
        // lets indexing run outside that lock.
        synchronized (forms) {
            known = new ArrayList<>(forms.keySet());
        }
        // Cleared first so that entries of forms that were collected or changed do not survive the
        // rebuild.
        elements.clear();
        for (Form form : known) {
            index(form.getSheet());
        }
        ref = elements.get(uuid);
        return ref == null ? null : ref.get();
    }

    /**
     * Walks sheet to sections to fields. A sub-sheet among a section's fields is itself a Sheet,
     * so its sections get indexed too.
     */
    private void index(FormElement element) {
        elements.put(element.getUuid(), new WeakReference<>(element));
        if (element instanceof Sheet) {
            for (Section section : ((Sheet) element).getSections()) {
                index(section);
            }
        } else if (element instanceof Section) {
            for (Field field : ((Section) element).getSubElements()) {
                index(field);
            }
        } else if (element instanceof ChoiceField) {
            indexChoices(((ChoiceField) element).getChoices());
        }
    }

    /**
     * Choices nest, so each level recurses. Choices are added directly rather than through index.
     */
    private void indexChoices(List<Choice> choices) {
        for (Choice choice : choices) {
            elements.put(choice.getUuid(), new WeakReference<>(choice));
            indexChoices(choice.getChoices());
        }
    }
}
