/*
 * Builds configured Selector objects from parsed template expressions, and later fits some of them
 * to a recognized page. parseSelector picks one private parse method by the first token. Each
 * parse method splits the second token into comma-separated key=value parts with splitByComma and
 * parseStringKeyword, checks every value, feeds a builder or setters, and throws
 * TemplateParsingException on the first bad value. The regExp, table and tableCluster parsers also
 * remove pattern or header lines from the front of the shared annoString list, so expressions must
 * be parsed in template order. fitSelector then uses an annotation's extractors, and the fitted
 * flags set during parsing, to adapt a selector to the actual page.
 */
package com.talsarix.pdf2data.selector;

import com.talsarix.pdf2data.exception.TemplateParsingException;
import com.talsarix.pdf2data.exception.TemplateRecognitionException;
import com.talsarix.pdf2data.selector.base.Selector;
import com.talsarix.pdf2data.selector.impl.BarcodeSelector;
import com.talsarix.pdf2data.selector.impl.BoundarySelector;
import com.talsarix.pdf2data.selector.impl.FooterSelector;
import com.talsarix.pdf2data.selector.impl.HeaderSelector;
import com.talsarix.pdf2data.selector.impl.ImageSelector;
import com.talsarix.pdf2data.selector.impl.PageSelector;
import com.talsarix.pdf2data.selector.impl.Picker;
import com.talsarix.pdf2data.selector.impl.RelativeBoundarySelector;
import com.talsarix.pdf2data.selector.impl.group.LineGrouper;
import com.talsarix.pdf2data.selector.impl.group.ParagraphGrouper;
import com.talsarix.pdf2data.selector.impl.table.ClusterTableSelector;
import com.talsarix.pdf2data.selector.impl.table.FrequencyTableSelector;
import com.talsarix.pdf2data.selector.impl.table.TableSelector;
import com.talsarix.pdf2data.selector.impl.text.AlignSelector;
import com.talsarix.pdf2data.selector.impl.text.FontNameSelector;
import com.talsarix.pdf2data.selector.impl.text.FontSelector;
import com.talsarix.pdf2data.selector.impl.text.FontSizeSelector;
import com.talsarix.pdf2data.selector.impl.text.FontStyleSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.RegExpSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.SimpleRESelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.DateSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.IBANSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.IntegerSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.PriceSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.TimeSelector;
import com.talsarix.pdf2data.selector.impl.text.regexp.special.impl.VATSelector;
import com.talsarix.pdf2data.structure.geom.Rectangle;
import com.talsarix.pdf2data.template.Annotation;
import com.talsarix.pdf2data.util.BarcodeUtil;
import com.talsarix.pdf2data.util.Pair;
import com.talsarix.pdf2data.util.REMatcher;
import com.talsarix.pdf2data.util.StringUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class provides methods for generating selectors for the analysis.
 */
public class SelectorFactory {

  /**
   * Shared by every parseStringKeyword call. find() looks for a run of word characters directly
   * followed by '=' and takes everything after that '=' as the value, so keyword="a=b" gives the
   * key keyword and the value "a=b", quotes included. Text before the word is skipped: "x a=1"
   * gives the key a. A space between the key and '=' makes the match fail. The matcher holds the
   * current input, so each call must set it and read both groups before the next call.
   */
  private static final REMatcher reMatcherForKeyword = new REMatcher("(\\w+)=(.+)");

  /**
   * Most rejection branches log their message at warn level before throwing it.
   */
  private static final Logger logger = LoggerFactory.getLogger(SelectorFactory.class);

  /**
   * Sets individual options for selector, if there are few ones
   *
   * @param cont     an annotation container (by reference) that contains a list of found pieces of
   *                 text.
   * @param selector a selector for fitting.
   */
  public static void fitSelector(Annotation cont, Selector selector)
      throws TemplateRecognitionException, IOException {
    // For these selector kinds fitting needs only the text pieces of the annotation's page and its
    // rectangle. The method returns right after, so the table and pattern steps below never run
    // for a selector that matches this test.
    if (selector instanceof FontStyleSelector
        || selector instanceof FontSizeSelector
        || selector instanceof FontNameSelector
        || selector instanceof FontSelector
        || selector instanceof AlignSelector
        || selector instanceof BoundarySelector
        || selector instanceof DateSelector
        || selector instanceof IBANSelector
        || selector instanceof PriceSelector
        || selector instanceof VATSelector
        || selector instanceof SimpleRESelector
        || selector instanceof Picker
        || selector instanceof ImageSelector) {
      // getAllTPIBunches returns a pair whose key is the list of text pieces used here. Without a
      // text extractor the selector is still fitted, but against an empty list, so it sees the
      // rectangle and no text.
      if (cont.getTextExtractor() != null) {
        selector.fit(cont.getTextExtractor()
            .getAllTPIBunches(cont.getPage()).getKey(), cont.getRect());
      } else {
        selector.fit(new ArrayList<>(), cont.getRect());
      }
      return;
    }
    // A header selector and a footer selector are fitted on the annotation's renderer, and their
    // header bottom and footer top are passed to the table selector before any table fitting.
    if (selector instanceof TableSelector) {
      TableSelector ts = (TableSelector) selector;
      FooterSelector fs = new FooterSelector();
      fs.fit(cont.getPdfRenderer());
      HeaderSelector hs = new HeaderSelector();
      hs.fit(cont.getPdfRenderer());
      ts.setHeadersFooters(hs.getHeaderBottom(), fs.getFooterTop());

      // The full fit with text, borders, page and rectangle runs only when the selector has no
      // headers for user mode; otherwise only the header and footer bounds are set. This branch
      // has no return, so control continues to the RegExpSelector check below.
      if (ts.getHeadersForUserMode().isEmpty()) {
        ts.fit(cont.getTextExtractor(),
            cont.getBorderExtractor(),
            cont.getPage(),
            cont.getRect());
      }
    }
    if (selector instanceof RegExpSelector) {
      RegExpSelector res = (RegExpSelector) selector;
      // A pattern selector is fitted only when it carries an original selector that is marked
      // fitted, which parseRegExpSelector sets up in fit mode. The cast assumes that original is
      // itself a RegExpSelector. Unlike the first branch, this call reads the text extractor with
      // no null check.
      if (res.getOriginalSelector() != null
          && ((RegExpSelector) res.getOriginalSelector()).isFitted()) {
        res.fit(cont.getTextExtractor()
                .getAllTPIBunches(cont.getPage())
                .getKey(),
            cont.getRect());
      }
      // Every pattern, fitted or not, must compile as a Java regular expression. The first one
      // that does not compile raises TemplateRecognitionException naming it; for example "(abc"
      // fails because its group is not closed.
      for (String pattern : res.getPatternList()) {
        try {
          Pattern.compile(pattern);
        } catch (PatternSyntaxException ex) {
          throw new TemplateRecognitionException(
              MessageFormat.format("{0} isn''t valid regular expression.",
                  pattern));
        }
      }
    }
  }

  /**
   * Creates a selector from STS expression.
   *
   * @param rect        a clipping area in which the selection is performed.
   * @param annoString  a list of regular expressions.
   * @param tokens      an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  public static List<Selector> parseSelector(Rectangle rect,
      LinkedList<String> annoString, String[] tokens) throws TemplateParsingException {
    List<Selector> sList = new ArrayList<>();
    Selector buildedSelector = null;
    try {
      // tokens[0] is the selector name, matched exactly and case-sensitively, and tokens[1], when
      // present, holds its parameter text; the array must have at least one element. Only regExp,
      // tableCluster and table read annoString. The font, fontFamily, fontSize, date, iban, vat,
      // integer, price and time cases ignore tokens[1].
      switch (tokens[0]) {

        case "font":
          buildedSelector = new FontSelector();
          break;
        case "fontFamily":
          buildedSelector = new FontNameSelector();
          break;
        case "fontSize":
          buildedSelector = new FontSizeSelector();
          break;
        case "fontStyle":
          buildedSelector = parseFontStyleSelector(tokens);
          break;
        case "regExp":
          buildedSelector = parseRegExpSelector(rect, annoString, tokens);
          break;
        case "pick":
          buildedSelector = parsePickerSelector(tokens);
          break;
        case "page":
          buildedSelector = parsePageSelector(tokens);
          break;
        case "image":
          buildedSelector = parseImageSelector(tokens);
          break;
        case "boundary":
          buildedSelector = parseBoundarySelector(rect, tokens);
          break;
        case "relativeBoundary":
          buildedSelector = parseRelativeBoundarySelector(tokens);
          break;
        case "barcode":
          buildedSelector = parseBarcodeSelector(rect, tokens);
          break;
        case "align":
          buildedSelector = parseAlignSelector(tokens);
          break;
        case "paragraph":
          buildedSelector = parseParagraphSelector(tokens);
          break;
        case "line":
          buildedSelector = parseLineSelector(tokens);
          break;
        case "tableFreq":
          buildedSelector = parseFreqTableSelector(rect, tokens);
          break;
        case "tableCluster":
          buildedSelector = parseClusterTableSelector(annoString, tokens);
          break;
        case "table":
          buildedSelector = parseTableSelector(annoString, tokens);
          break;
        case "date":
          buildedSelector = new DateSelector.Builder().build();
          break;
        case "iban":
          buildedSelector = new IBANSelector.Builder().build();
          break;
        case "vat":
          buildedSelector = new VATSelector.Builder().build();
          break;
        case "integer":
          buildedSelector = new IntegerSelector.Builder().build();
          break;
        case "price":
          buildedSelector = new PriceSelector.Builder().build();
          break;
        case "time":
          buildedSelector = new TimeSelector.Builder().build();
          break;
        case "pattern":
          buildedSelector = parsePatternSelector(tokens);
          break;
        default:
          // An unknown name is reported with the whole token array, so the message shows the
          // parameters too.
          String message = MessageFormat.format("Unknown selector with keywords {0}",
              StringUtil.toString(tokens));
          throw new TemplateParsingException(message);
      }
    } catch (NumberFormatException ex) {
      // Any NumberFormatException that a helper did not already turn into a
      // TemplateParsingException ends up here and is reported with the whole token array.
      String message = MessageFormat.format("Incorrect tokens: {0}", StringUtil.toString(tokens));
      throw new TemplateParsingException(message);
    }
    // Any selector that is built is returned as the only element of the list; every failure leaves
    // by an exception instead.
    sList.add(buildedSelector);
    return sList;
  }

  /**
   * Creates a selector for parsing line-by-line data.
   *
   * @param tokens an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parseLineSelector(String[] tokens) throws TemplateParsingException {
    // With no parameter text the grouper uses its default constructor. Otherwise charSpacing
    // starts as NORMAL and is replaced only by an explicit charSpacing=value.
    if (tokens.length == 1) {
      return new LineGrouper();
    } else {
      String charSpacing = "NORMAL";
      // Each comma-separated part must be charSpacing=value. A bare word comes back from
      // parseStringKeyword as its own key with an empty value and is rejected by the default
      // branch, as is any other key.
      for (String keyword : splitByComma(tokens[1])) {
        Pair<String, String> pair = parseStringKeyword(
            keyword, "LineSelector: parameter {0} is incorrect or must have a value");
        String key = pair.getKey();
        String value = pair.getValue();
        switch (key) {
          case "charSpacing":
            charSpacing = value;
            List<String> list = new ArrayList<>();
            // The value is checked case-insensitively against a fresh LineGrouper's options but
            // passed on as written. For example, if the options hold NORMAL, charSpacing=normal
            // passes and reaches the constructor as normal. If the key is repeated, the last valid
            // value wins.
            for (String s : new LineGrouper().getOptions()) {
              list.add(s.toLowerCase());
            }
            if (!list.contains(charSpacing.toLowerCase())) {
              throw new TemplateParsingException("LineSelector: incorrect char spacing");
            }
            break;
          default:
            String message =
                MessageFormat.format("LineSelector with incorrect keyword: {0}", key);
            logger.warn(message);
            throw new TemplateParsingException(message);
        }
      }
      return new LineGrouper(charSpacing);
    }
  }

  /**
   * Creates a selector for parsing aligned text.
   *
   * @param tokens an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parseAlignSelector(String[] tokens) throws TemplateParsingException {
    // Exactly one alignment word is required after trimming. The switch compares with case, so
    // only left and right are accepted and Left is rejected.
    if (tokens.length == 1 || tokens[1].trim().isEmpty()) {
      String message = "AlignSelector without alignment.";
      logger.warn(message);
      throw new TemplateParsingException(message);
    }
    String alignParam = tokens[1].trim();
    switch (alignParam) {
      case "left":
      case "right":
        Selector buildedSelector = new AlignSelector();
        ((AlignSelector) buildedSelector).setAlignFilter(alignParam);
        return buildedSelector;
      default:
        String message =
            MessageFormat.format("AlignSelector with incorrect alignment: {0}", alignParam);
        logger.warn(message);
        throw new TemplateParsingException(message);
    }
  }

  /**
   * Creates a selector for parsing text near specified borders of rectangular.
   *
   * @param rect    a clipping area in which the selection is performed.
   * @param tokens  an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parseBoundarySelector(Rectangle rect, String[] tokens)
      throws TemplateParsingException {
    // The builder starts from the clipping rectangle. With no parameter text it is built with no
    // side set explicitly.
    BoundarySelector.Builder builder = new BoundarySelector.Builder(rect);
    if (tokens.length == 1 || tokens[1].trim().isEmpty()) {
      return builder.build();
    } else {
      // Sides are separated by whitespace, not commas, and may come in any order: "top left" sets
      // top and left. Repeating a side sets it again with no error. Any other word rejects the
      // whole parameter, and the message quotes the full text, not just the bad word.
      String[] boundTokens = tokens[1].trim().split("\\s+");
      for (String token : boundTokens) {
        switch (token.trim()) {
          case "left":
            builder.left(true);
            break;
          case "right":
            builder.right(true);
            break;
          case "top":
            builder.top(true);
            break;
          case "bottom":
            builder.bottom(true);
            break;
          default:
            String message = MessageFormat.format("BoundarySelector with incorrect bound: {0}",
                tokens[1]);
            logger.warn(message);
            throw new TemplateParsingException(message);
        }
      }
      if (boundTokens.length == 0) {
        return builder.left(true).right(true).top(true).bottom(true).build();
      } else {
        return builder.build();
      }
    }
  }

  /**
   * Creates a selector for parsing text on one side of the previous result, as in
   * relativeBoundary: top. Without a side the selector keeps its default, the left side.
   *
   * @param tokens  an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parseRelativeBoundarySelector(String[] tokens)
      throws TemplateParsingException {
    // The default selector is returned as constructed when no side is given.
    RelativeBoundarySelector selector = new RelativeBoundarySelector();
    if (tokens.length == 1 || tokens[1].trim().isEmpty()) {
      return selector;
    }
    // Only one side word is accepted, compared with case. A list such as "top left" is one string
    // here and is rejected by the default branch.
    switch (tokens[1].trim()) {
      case "top":
        selector.setTopUsed(true);
        break;
      case "bottom":
        selector.setBottomUsed(true);
        break;
      case "left":
        selector.setLeftUsed(true);
        break;
      case "right":
        selector.setRightUsed(true);
        break;
      default:
        String message = MessageFormat.format("RelativeBoundarySelector with incorrect side: {0}",
            tokens[1]);
        logger.warn(message);
        throw new TemplateParsingException(message);
    }
    return selector;
  }

  /**
   * Creates a selector for decoding barcodes in the clipping area: barcode (all formats),
   * barcode: 1d, barcode: 2d or barcode: one format name such as QR.
   *
   * @param rect    a clipping area in which the selection is performed.
   * @param tokens  an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parseBarcodeSelector(Rectangle rect, String[] tokens)
      throws TemplateParsingException {
    // The selector is built from the clipping rectangle's corners, passed in the order left,
    // bottom, right, top. With no parameter it is returned as constructed.
    BarcodeSelector selector = new BarcodeSelector(rect.leftX, rect.bottomY, rect.rightX, rect.topY);
    if (tokens.length == 1 || tokens[1].trim().isEmpty()) {
      return selector;
    }
    String format = tokens[1].trim();
    // Only the lowercase spellings 1d and 2d hit these cases. 1d switches the 2D family off and 2d
    // switches the 1D family off; any other spelling goes to the format search below.
    switch (format) {
      case "1d":
        selector.all2D(false);
        return selector;
      case "2d":
        selector.all1D(false);
        return selector;
      default:
        // One format, spelled as in BarcodeUtil.allFormats; the "All" entries are no single format.
        for (String f : BarcodeUtil.allFormats) {
          // The name is compared ignoring case, but format receives the list's own spelling, so
          // the stored name does not depend on how the template wrote it. Both families are
          // switched off before format is set, and the first match returns at once.
          if (!f.startsWith("All") && f.equalsIgnoreCase(format)) {
            selector.all1D(false);
            selector.all2D(false);
            selector.format(f);
            return selector;
          }
        }
        // Reached only when no entry outside the All ones matches the given text.
        String message = MessageFormat.format("BarcodeSelector with incorrect format: {0}",
            tokens[1]);
        logger.warn(message);
        throw new TemplateParsingException(message);
    }
  }

  /**
   * Creates a selector for parsing font style (bold, italic, normal).
   *
   * @param tokens  an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parseFontStyleSelector(String[] tokens) throws TemplateParsingException {
    // With no parameter the selector is returned as constructed and is not flagged manual.
    FontStyleSelector styleSelector = new FontStyleSelector();
    if (tokens.length == 1 || tokens[1].trim().isEmpty()) {
      return styleSelector;
    } else {
      // Style words are separated by whitespace and applied left to right, and normal clears only
      // what came before it. "bold normal" ends with neither flag set, while "normal bold" ends
      // with bold set.
      String[] boundTokens = tokens[1].trim().split("\\s+");
      for (String token : boundTokens) {
        switch (token.trim()) {
          case "bold":
            styleSelector.setBold(true);
            break;
          case "italic":
            styleSelector.setItalic(true);
            break;
          case "normal":
            styleSelector.setBold(false);
            styleSelector.setItalic(false);
            break;
          default:
            String message =
                MessageFormat.format("FontStyleSelector with incorrect bound: {0}", tokens[1]);
            logger.warn(message);
            throw new TemplateParsingException(message);
        }
      }
      // Only a selector that was given explicit style words is flagged manual; the bare fontStyle
      // case above returns without this call.
      styleSelector.isManual(true);
    }
    return styleSelector;
  }

  /**
   * Creates a selector for parsing paragraphs.
   *
   * @param tokens an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parseParagraphSelector(String[] tokens) throws TemplateParsingException {
    // Without parameter text the builder's defaults are used.
    ParagraphGrouper.Builder b = new ParagraphGrouper.Builder();
    if (tokens.length > 1) {
      // The accepted keys are lineSpacing and named. A bare word comes back as its own key with an
      // empty value and is rejected by the default branch.
      for (String keyword : splitByComma(tokens[1])) {
        Pair<String, String> pair = parseStringKeyword(keyword,
            "ParagraphSelector: parameter {0} is incorrect or must have a value");
        String key = pair.getKey();
        String value = pair.getValue();
        switch (key) {
          case "lineSpacing":
            List<String> list = new ArrayList<>();
            // lineSpacing is checked case-insensitively against a fresh ParagraphGrouper's options
            // and passed to the builder as written.
            for (String s : new ParagraphGrouper().getOptions()) {
              list.add(s.toLowerCase());
            }
            if (list.contains(value.toLowerCase())) {
              b.lineSpacing(value);
            } else {
              throw new TemplateParsingException(MessageFormat.format(
                  "ParagraphSelector: incorrect parameter for line spacing: {0}", value));
            }
            break;
          case "named":
            // named needs a double-quoted value: named="total" gives total, while an unquoted
            // value makes getStringFromToken throw.
            b.name(getStringFromToken(value));
            break;
          default:
            String message =
                MessageFormat.format("ParagraphSelector with incorrect keyword: {0}", key);
            logger.warn(message);
            throw new TemplateParsingException(message);
        }
      }
    }
    return b.build();
  }

  /**
   * Creates a selector for selection of certain text blocks.
   *
   * @param tokens  an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parsePickerSelector(String[] tokens) throws TemplateParsingException {
    Picker.Builder b = new Picker.Builder();
    // Parameter text is required; without it the else branch below throws. Each part is trimmed
    // before it is parsed.
    if (tokens.length > 1) {
      List<String> keywords = new ArrayList<>();
      for (String s : splitByComma(tokens[1])) {
        keywords.add(s.trim());
      }
      for (String keyword : keywords) {
        Pair<String, String> pair = parseStringKeyword(keyword,
            "PickerSelector: parameter {0} is incorrect or must have a value",
            keyword.matches("(-?\\d+)(:-?\\d+)?"));
        String key = pair.getKey();
        String value = pair.getValue();
        switch (key) {
          case "type":
            boolean notFound = true;
            // type is checked case-insensitively against Picker.getOptions() and stored as
            // written. An unknown type gets a message that lists every option.
            for (String s : Picker.getOptions()) {
              String x = s.toLowerCase();
              if (x.equals(value.toLowerCase())) {
                notFound = false;
                break;
              }
            }
            if (notFound) {
              throw new TemplateParsingException(MessageFormat.format(
                      "Type must be one of the following: {0}",
                      StringUtil.join(", ", Picker.getOptions())));
            }
            b.type(value);
            break;
          case "index":
            try {
              // index=3 sets first and last to 3, and index=1:4 sets first 1 and last 4. For 1:2:3
              // only the first two parts are read. Negative numbers parse and are passed on
              // unchanged.
              String[] index = value.trim().split(":");
              if (index.length < 2) {
                b.first(Integer.parseInt(index[0])).last(Integer.parseInt(index[0]));
              } else {
                b.first(Integer.parseInt(index[0])).last(Integer.parseInt(index[1]));
              }
            } catch (NumberFormatException ex) {
              String message =
                  MessageFormat.format("Picker with incorrect indexes: {0}", value);
              logger.warn(message);
              throw new TemplateParsingException(message);
            }
            break;
          default:
            try {
              // The key is the bare index text let through above, parsed the same way as index=. A
              // key=value with an unknown key, such as foo=1, also lands here and fails as an
              // incorrect integer named foo. Every part writes first and last, so "1, 3" ends as 3
              // to 3.
              String[] index = key.split(":");
              if (index.length < 2) {
                b.first(Integer.parseInt(index[0])).last(Integer.parseInt(index[0]));
              } else {
                b.first(Integer.parseInt(index[0])).last(Integer.parseInt(index[1]));
              }
            } catch (NumberFormatException e) {
              String message = MessageFormat.format(
                  "Picker with incorrect integer number: {0}", key);
              logger.warn(message);
              throw new TemplateParsingException(message);
            }
            break;
        }
      }
      return b.build();
    } else {
      String message =
          "Picker without specified group number (group range)";
      logger.warn(message);
      throw new TemplateParsingException(message);
    }
  }

  /**
   * Creates a selector for selection of text blocks that are satisfying regular expressions.
   *
   * @param tokens  an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parsePatternSelector(String[] tokens) throws TemplateParsingException {
    Selector buildedSelector = null;
    SimpleRESelector.Builder b = new SimpleRESelector.Builder();
    String type = null;
    // prefix and suffix take double-quoted strings. pattern takes one of
    // SimpleRESelector.getKeywords(), matched exactly; if pattern is repeated, the last one
    // decides the type.
    if (tokens.length != 1) {
      for (String keyword : splitByComma(tokens[1])) {
        Pair<String, String> pair = parseStringKeyword(keyword,
            "Pattern: parameter {0} is incorrect or must have a value");
        String key = pair.getKey();
        String value = pair.getValue();
        switch (key) {
          case "prefix":
            b.prefix(getStringFromToken(value));
            break;
          case "suffix":
            b.suffix(getStringFromToken(value));
            break;
          case "pattern":
            if (!Arrays.asList(SimpleRESelector.getKeywords()).contains(value)) {
              String message =
                  MessageFormat.format("Pattern with incorrect type: {0}", value);
              logger.warn(message);
              throw new TemplateParsingException(message);
            }
            type = value;
            break;
          default:
            String message =
                MessageFormat.format("Pattern with incorrect keyword: {0}", key);
            logger.warn(message);
            throw new TemplateParsingException(message);
        }
      }
    }
    if (type != null) {
      // iban and price also set the builder's keyword to the special selector's group word, while
      // date, vat, integer and time only attach their special selector. An empty type, or a listed
      // keyword that has no case here, leaves buildedSelector null.
      switch (type) {
        case "iban":
          buildedSelector = b.keyword(new IBANSelector().getGroupWord()).build();
          ((SimpleRESelector) buildedSelector).setSpecialSelector(new IBANSelector());
          break;
        case "date":
          buildedSelector = b.build();
          ((SimpleRESelector) buildedSelector).setSpecialSelector(new DateSelector());
          break;
        case "price":
          buildedSelector = b.keyword(new PriceSelector().getGroupWord()).build();
          ((SimpleRESelector) buildedSelector).setSpecialSelector(new PriceSelector());
          break;
        case "vat":
          buildedSelector = b.build();
          ((SimpleRESelector) buildedSelector).setSpecialSelector(new VATSelector());
          break;
        case "integer":
          buildedSelector = b.build();
          ((SimpleRESelector) buildedSelector).setSpecialSelector(new IntegerSelector());
          break;
        case "time":
          buildedSelector = b.build();
          ((SimpleRESelector) buildedSelector).setSpecialSelector(new TimeSelector());
          break;
        case "":
          break;
      }
    }
    // Covers a missing pattern parameter and types with no case in the switch: a plain
    // SimpleRESelector carrying only the prefix and suffix is returned.
    if (buildedSelector == null) {
      buildedSelector = b.build();
    }
    return buildedSelector;
  }

  /**
   * Creates the selector for tabular data that can be manually separated and apparently formatted.
   *
   * @param annoList  a list of regular expressions.
   * @param tokens    an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parseClusterTableSelector(LinkedList<String> annoList, String[] tokens)
      throws TemplateParsingException {
    // numberOfLines holds the numberOfColumns value. 0 means it was not given, and that is
    // rejected after the loop.
    int numberOfLines = 0;
    ClusterTableSelector.Builder builder = new ClusterTableSelector.Builder();
    if (tokens.length > 1) {
      String[] keywords = splitByComma(tokens[1]);
      // Empty parameter text is reported as a missing numberOfColumns, the one parameter this
      // parser cannot do without.
      if (keywords.length == 1 && keywords[0].isEmpty()) {
        throw new TemplateParsingException(
            "ClusterTableSelector: there should be 'numberOfColumns' parameter");
      }
      for (String keyword : keywords) {
        Pair<String, String> pair = parseStringKeyword(keyword,
            "ClusterTableSelector: parameter {0} is incorrect or must have a value");
        String key = pair.getKey();
        String value = pair.getValue();
        String formatMessage;
        switch (key) {
          case "numberOfColumns":
            try {
              // The zero-or-negative check throws TemplateParsingException inside this try. The
              // NumberFormatException catch does not intercept it, so that message reaches the
              // caller unchanged. The same holds for every zero check below.
              numberOfLines = Integer.parseInt(value);
              if (numberOfLines <= 0) {
                throw new TemplateParsingException(
                    "ClusterTableSelector: parameter 'numberOfColumns' should be greater"
                        + " than zero");
              }
            } catch (NumberFormatException e) {
              String message = MessageFormat.format(
                  "ClusterTableSelector with incorrect integer number: {0}", value);
              logger.warn(message);
              throw new TemplateParsingException(message);
            }
            break;
          case "selectCell":
            // selectCell is row;column with a semicolon. For example, 2;3 sets first and last row
            // to 2 and first and last column to 3. Zero is rejected and negatives pass. Parts
            // after the second are ignored.
            String[] index = value.split(";");
            if (index.length < 2) {
              String message = "ClusterTableSelector: there should be two cell indexes";
              logger.warn(message);
              throw new TemplateParsingException(message);
            } else {
              try {
                int fr = Integer.parseInt(index[0]);
                if (fr == 0) {
                  String message = "ClusterTableSelector: the first cell index shouldn't be zero";
                  logger.warn(message);
                  throw new TemplateParsingException(message);
                }
                // A row given here is kept even if the column part below later fails.
                builder.firstRow(fr).lastRow(fr);
              } catch (NumberFormatException e) {
                String message = "ClusterTableSelector: the first cell index is incorrect";
                logger.warn(message);
                throw new TemplateParsingException(message);
              }
              try {
                int fc = Integer.parseInt(index[1]);
                if (fc == 0) {
                  String message = "ClusterTableSelector: the first cell index shouldn't be zero";
                  logger.warn(message);
                  throw new TemplateParsingException(message);
                }
                builder.firstColumn(fc).lastColumn(fc);
              } catch (NumberFormatException e) {
                // A non-numeric column is taken as a column name, with surrounding double quotes
                // removed.
                String name = index[1];
                builder.namedColumn(name.length() > 1 && name.startsWith("\"")
                    && name.endsWith("\"") ? name.substring(1, name.length() - 1) : name);
              }
            }
            break;
          case "selectRow":
            // selectRow takes n or n:m: 2:5 sets rows 2 to 5, and 2 sets both ends to 2. Only the
            // first two colon-separated parts are read.
            index = value.split(":");
            try {
              int fr = Integer.parseInt(index[0]);
              if (fr == 0) {
                String message = "ClusterTableSelector: the first row index shouldn't be zero";
                logger.warn(message);
                throw new TemplateParsingException(message);
              }
              builder.firstRow(fr);
            } catch (NumberFormatException e) {
              String message = "ClusterTableSelector: the first row index is incorrect";
              logger.warn(message);
              throw new TemplateParsingException(message);
            }
            try {
              if (index.length == 2) {
                int lr = Integer.parseInt(index[1]);
                if (lr == 0) {
                  String message = "ClusterTableSelector: the second row index shouldn't be zero";
                  logger.warn(message);
                  throw new TemplateParsingException(message);
                }
                builder.lastRow(lr);
              } else {
                builder.lastRow(Integer.parseInt(index[0]));
              }
            } catch (NumberFormatException e) {
              String message = "ClusterTableSelector: the second row index is incorrect";
              logger.warn(message);
              throw new TemplateParsingException(message);
            }
            break;
          case "selectColumn":
            // selectColumn takes n, n:m or a double-quoted name. Any NumberFormatException in this
            // try sends the whole value to getStringFromToken, which throws unless the value is
            // quoted. That includes 2:x, which has already set firstColumn to 2.
            index = value.split(":");
            try {
              int fc = Integer.parseInt(index[0]);
              if (fc == 0) {
                String message = "ClusterTableSelector: the first column index shouldn't be zero";
                logger.warn(message);
                throw new TemplateParsingException(message);
              }
              builder.firstColumn(fc);
              if (index.length == 2) {
                int lc = Integer.parseInt(index[1]);
                if (lc == 0) {
                  String message = "ClusterTableSelector: the second column index shouldn't be zero";
                  logger.warn(message);
                  throw new TemplateParsingException(message);
                }
                builder.lastColumn(lc);
              } else {
                builder.lastColumn(Integer.parseInt(index[0]));
              }
            } catch (NumberFormatException e) {
              builder.namedColumn(getStringFromToken(value));
            }
            break;
          case "format":
            // format accepts exactly simple or regexp, compared with case.
            switch (value) {
              case "simple":
              case "regexp":
                builder.format(value);
                break;
              default:
                formatMessage
                    = "ClusterTableSelector: incorrect format of columns";
                logger.warn(formatMessage);
                throw new TemplateParsingException(formatMessage);
            }
            break;
          case "mainColumn":
            try {
              // mainColumn is passed to the builder as the determining column. Zero is rejected
              // and negatives pass.
              int dc = Integer.parseInt(value);
              if (dc == 0) {
                String message = "ClusterTableSelector: determining column shouldn't be zero";
                logger.warn(message);
                throw new TemplateParsingException(message);
              }
              builder.determiningColumn(dc);
            } catch (NumberFormatException e) {
              String message = "ClusterTableSelector: determining column is incorrect";
              logger.warn(message);
              throw new TemplateParsingException(message);
            }
            break;
          default:
            String message = MessageFormat.format("ClusterTableSelector with incorrect"
                + " keyword: {0}", key);
            logger.warn(message);
            throw new TemplateParsingException(message);
        }
      }
    }
    // Also reached when tokens had no parameter text at all, so numberOfColumns is required in
    // every case.
    if (numberOfLines == 0) {
      throw new TemplateParsingException("ClusterTableSelector: there should be 'numberOfColumns'"
          + " parameter");
    }
    List<String> headers = new ArrayList<>();
    // The header lines are removed from the front of annoList, so whatever follows them in the
    // list is left for the next selector.
    for (String x : takeLines(annoList, numberOfLines)) {
      // A header written as "" (two quote characters) stands for an empty header. Entries are
      // already trimmed by takeLines.
      String s = x.equals("\"\"")
          ? ""
          : x;
      // Unlike parseTableSelector, a blank line is kept here as an empty header rather than
      // dropped, so it still counts toward numberOfColumns.
      headers.add(s);
    }
    // takeLines returns at most numberOfLines entries, so this check demands exactly that
    // many headers.
    if (headers.size() < numberOfLines) {
      throw new TemplateParsingException(
          MessageFormat.format(
              "ClusterTableSelector: there should be {0} headers instead of {1}",
              numberOfLines,
              headers.size())
      );
    }
    if (headers.size() == 0) {
      throw new TemplateParsingException(
          "ClusterTableSelector: there should be at least one header");
    }
    // The header count equals numberOfColumns here, because the checks above reject both a shorter
    // list and a zero count.
    builder.headers(headers);
    return builder.build();
  }

  /**
   * Creates the selector for tabular data in general sense.
   *
   * <p><b>Format:</b></p>
   * <pre>
   *   <b>$table</b>
   *   <b>$table(</b>selectColumn <b>=</b> <i>integer</i>
   *   <b>,</b>selectColumn <b>= "</b>name<b>"</b>
   *   <b>,</b>selectRow <b>=</b> <i>integer</i>
   *   <b>,</b>selectCell <b>=</b> <i>integer</i><b>;</b><i>integer</i>
   *   <b>,</b>format <b>=</b> simple&#8739;regexp
   *   <b>,</b>numberOfColumns <b>=</b> <i>integer</i>
   *   <b>,</b>mainColumn <b>=</b> <i>integer</i>
   *   <b>,</b>fit
   *   <b>)</b>
   *   header<sub>1</sub>
   *   .
   *   .
   *   .
   *   header<sub>n</sub>
   *   </pre>
   * <ul>
   *      <li>selectColumn - creates the selector for cell or column inside the table
   *      (if "index" is set, it's a constant integer; if "name" is set it is a column name).</li>
   *      <li>selectRow - creates the selector for cell or row inside the table
   *      (it's a constant integer).</li>
   *      <li>selectCell - creates the selector for specific cell
   *      (pair of constant integers for row and column).</li>
   *      <li>format - text formatting style
   *      (simple and regexp are currently supported).</li>
   *      <li>numberOfColumns - header size.</li>
   *      <li>mainColumn - main column used for determining positions of rows.</li>
   *      <li>fit - enables the automatic mode.</li>
   * </ul>
   *
   * @param annoList  a list of regular expressions.
   * @param tokens    an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parseTableSelector(LinkedList<String> annoList, String[] tokens)
      throws TemplateParsingException {
    // headers stays empty unless numberOfColumns is given. fitMode turns on with the fit keyword,
    // with no parameter text at all, or with an empty keyword list.
    List<String> headers = new ArrayList<>();
    int numberOfLines = 0;
    boolean fitMode = false;
    TableSelector.Builder builder = new TableSelector.Builder();
    if (tokens.length > 1) {
      List<String> keywords = new ArrayList<>();
      for (String s : splitByComma(tokens[1])) {
        keywords.add(s.trim());
      }
      if (keywords.isEmpty()) {
        fitMode = true;
      } else {
        for (String keyword : keywords) {
          // fit may stand alone without '='. Any other part without '=' throws inside
          // parseStringKeyword with this message.
          Pair<String, String> pair = parseStringKeyword(keyword,
              "TableSelector: parameter {0} is incorrect or must have a value",
              keyword.trim().equals("fit"));
          String key = pair.getKey();
          String value = pair.getValue();
          switch (key) {
            case "numberOfColumns":
              try {
                // Only positive counts pass, and the count later decides how many header lines are
                // taken from annoList.
                numberOfLines = Integer.parseInt(value);
                if (numberOfLines <= 0) {
                  throw new TemplateParsingException(
                      "TableSelector: parameter 'numberOfColumns' should be greater than zero");
                }
              } catch (NumberFormatException e) {
                String message = "TableSelector: number of columns is incorrect";
                logger.warn(message);
                throw new TemplateParsingException(message);
              }
              break;
            case "selectCell":
              // Same row;column form as in the cluster parser, except that a non-numeric column
              // must be double-quoted. 2;"Amount" names the column Amount, while 2;Amount throws.
              // The column part is not trimmed, so a space after the semicolon also makes a quoted
              // name fail.
              String[] index = value.split(";");
              if (index.length < 2) {
                String message = "TableSelector: there should be two cell indexes";
                logger.warn(message);
                throw new TemplateParsingException(message);
              } else {
                try {
                  int fr = Integer.parseInt(index[0]);
                  if (fr == 0) {
                    String message = "TableSelector: the first cell index shouldn't be zero";
                    logger.warn(message);
                    throw new TemplateParsingException(message);
                  }
                  builder.firstRow(fr).lastRow(fr);
                } catch (NumberFormatException e) {
                  String message = "TableSelector: the first cell index is incorrect";
                  logger.warn(message);
                  throw new TemplateParsingException(message);
                }
                try {
                  int fc = Integer.parseInt(index[1]);
                  if (fc == 0) {
                    String message = "TableSelector: the first cell index shouldn't be zero";
                    logger.warn(message);
                    throw new TemplateParsingException(message);
                  }
                  builder.firstColumn(fc).lastColumn(fc);
                } catch (NumberFormatException e) {
                  builder.namedColumn(getStringFromToken(index[1]));
                }
              }
              break;
            case "selectRow":
              // selectRow takes n or n:m; 3 sets first and last row to 3, and 3:6 sets rows 3 to
              // 6.
              index = value.split(":");
              try {
                int fr = Integer.parseInt(index[0]);
                if (fr == 0) {
                  String message = "TableSelector: the first row index shouldn't be zero";
                  logger.warn(message);
                  throw new TemplateParsingException(message);
                }
                builder.firstRow(fr);
              } catch (NumberFormatException e) {
                String message = "TableSelector: the first row index is incorrect";
                logger.warn(message);
                throw new TemplateParsingException(message);
              }
              try {
                if (index.length == 2) {
                  int lr = Integer.parseInt(index[1]);
                  if (lr == 0) {
                    String message = "TableSelector: the second row index shouldn't be zero";
                    logger.warn(message);
                    throw new TemplateParsingException(message);
                  }
                  builder.lastRow(lr);
                } else {
                  builder.lastRow(Integer.parseInt(index[0]));
                }
              } catch (NumberFormatException e) {
                String message = "TableSelector: the second row index is incorrect";
                logger.warn(message);
                throw new TemplateParsingException(message);
              }
              break;
            case "selectColumn":
              // As in the cluster parser, a value that is not numeric, or is only partly numeric,
              // goes whole to getStringFromToken and must be quoted.
              index = value.split(":");
              try {
                int fc = Integer.parseInt(index[0]);
                if (fc == 0) {
                  String message = "TableSelector: the first column index shouldn't be zero";
                  logger.warn(message);
                  throw new TemplateParsingException(message);
                }
                builder.firstColumn(fc);
                if (index.length == 2) {
                  int lc = Integer.parseInt(index[1]);
                  if (lc == 0) {
                    String message = "TableSelector: the second column index shouldn't be zero";
                    logger.warn(message);
                    throw new TemplateParsingException(message);
                  }
                  builder.lastColumn(lc);
                } else {
                  builder.lastColumn(Integer.parseInt(index[0]));
                }
              } catch (NumberFormatException e) {
                builder.namedColumn(getStringFromToken(value));
              }
              break;
            case "format":
              // format accepts exactly simple or regexp, compared with case.
              switch (value) {
                case "simple":
                case "regexp":
                  builder.format(value);
                  break;
                default:
                  String formatMessage =
                      MessageFormat.format("Format of TableSelector is incorrect: {0}", key);
                  logger.warn(formatMessage);
                  throw new TemplateParsingException(formatMessage);
              }
              break;
            case "mainColumn":
              try {
                // Zero is rejected; any other integer, negative ones included, becomes the
                // determining column.
                int dc = Integer.parseInt(value);
                if (dc == 0) {
                  String message = "TableSelector: determining column shouldn't be zero";
                  logger.warn(message);
                  throw new TemplateParsingException(message);
                }
                builder.determiningColumn(dc);
              } catch (NumberFormatException e) {
                String message = "TableSelector: determining column is incorrect";
                logger.warn(message);
                throw new TemplateParsingException(message);
              }
              break;
            case "fit":
              // fit allows a table with no headers and marks both selectors built below as fitted.
              fitMode = true;
              break;
            default:
              String message =
                  MessageFormat.format("TableSelector with incorrect keyword: {0}", key);
              logger.warn(message);
              throw new TemplateParsingException(message);
          }
        }
      }
    } else {
      fitMode = true;
    }
    // Lines are taken only when numberOfColumns was set. Each is trimmed, blanks are dropped and
    // "" becomes an empty header. A dropped blank has still used up a line, so with
    // numberOfColumns=3 and the lines A, blank, B the list is [A, B] and the size check fails with
    // 3 instead of 2.
    if (numberOfLines != 0) {
      headers = takeLines(annoList, numberOfLines);
      List<String> list = new ArrayList<>();
      for (String header : headers) {
        String x = header.trim();
        if (!x.isEmpty()) {
          String s = x.equals("\"\"")
              ? ""
              : x;
          list.add(s);
        }
      }
      headers = list;
      if (headers.size() < numberOfLines) {
        throw new TemplateParsingException(
            MessageFormat.format(
                "TableSelector: there should be {0} headers instead of {1}",
                numberOfLines,
                headers.size())
        );
      }
      builder.headers(headers);
    }
    // Without fit, headers can only come from numberOfColumns, so a template such as
    // table(selectRow=2) is rejected here.
    if (!fitMode && headers.isEmpty()) {
      throw new TemplateParsingException(
          "TableSelector: there should be at least one header in non-automatic mode");
    }
    // The two selectors are built from the same builder settings, and the returned one keeps the
    // other as its original. Both are marked fitted only in fit mode. Otherwise the returned one
    // is set unfitted, and the original keeps the fitted state that build() gave it.
    TableSelector buildedSelector = (TableSelector) builder.build();
    TableSelector originalSelector = (TableSelector) builder.build();
    buildedSelector.setOriginalSelector(originalSelector);
    buildedSelector.setFitted(false);
    if (fitMode) {
      buildedSelector.setFitted(true);
      originalSelector.setFitted(true);
    }
    return buildedSelector;
  }

  /**
   * Creates the selector for the frequency table.
   *
   * @param rect    a clipping area in which the selection is performed.
   * @param tokens  an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parseFreqTableSelector(Rectangle rect, String[] tokens)
      throws TemplateParsingException {
    // No header lines are read here; all options go to a builder anchored to the clipping
    // rectangle.
    FrequencyTableSelector.Builder builder = new FrequencyTableSelector.Builder(rect);
    if (tokens.length > 1) {
      for (String keyword : splitByComma(tokens[1])) {
        Pair<String, String> pair = parseStringKeyword(keyword,
            "FrequencyTableSelector: parameter {0} is incorrect or must have a value");
        String key = pair.getKey();
        String value = pair.getValue();
        switch (key) {
          case "selectCell":
            // Unlike the other table parsers, the column part of selectCell must be an integer; a
            // name is an error rather than a column name.
            String[] index = value.split(";");
            if (index.length < 2) {
              String message = "FrequencyTableSelector: there should be two cell indexes";
              logger.warn(message);
              throw new TemplateParsingException(message);
            } else {
              try {
                int fr = Integer.parseInt(index[0]);
                if (fr == 0) {
                  String message = "FrequencyTableSelector: the first cell index shouldn't be zero";
                  logger.warn(message);
                  throw new TemplateParsingException(message);
                }
                builder.firstRow(fr).lastRow(fr);
              } catch (NumberFormatException e) {
                String message = "FrequencyTableSelector: the first cell index is incorrect";
                logger.warn(message);
                throw new TemplateParsingException(message);
              }
              try {
                int fc = Integer.parseInt(index[1]);
                if (fc == 0) {
                  String message = "FrequencyTableSelector: the first cell index shouldn't be zero";
                  logger.warn(message);
                  throw new TemplateParsingException(message);
                }
                builder.firstColumn(fc).lastColumn(fc);
              } catch (NumberFormatException e) {
                String message = "FrequencyTableSelector: the second cell index is incorrect";
                logger.warn(message);
                throw new TemplateParsingException(message);
              }
            }
            break;
          case "selectRow":
            // selectRow takes n or n:m; 4 sets first and last row to 4, and 1:3 sets rows 1 to 3.
            index = value.split(":");
            try {
              int fr = Integer.parseInt(index[0]);
              if (fr == 0) {
                String message = "FrequencyTableSelector: the first row index shouldn't be zero";
                logger.warn(message);
                throw new TemplateParsingException(message);
              }
              builder.firstRow(fr);
            } catch (NumberFormatException e) {
              String message = "FrequencyTableSelector: the first row index is incorrect";
              logger.warn(message);
              throw new TemplateParsingException(message);
            }
            try {
              if (index.length == 2) {
                int lr = Integer.parseInt(index[1]);
                if (lr == 0) {
                  String message = "FrequencyTableSelector: the second row index shouldn't be zero";
                  logger.warn(message);
                  throw new TemplateParsingException(message);
                }
                builder.lastRow(lr);
              } else {
                builder.lastRow(Integer.parseInt(index[0]));
              }
            } catch (NumberFormatException e) {
              String message = "FrequencyTableSelector: the second row index is incorrect";
              logger.warn(message);
              throw new TemplateParsingException(message);
            }
            break;
          case "selectColumn":
            // selectColumn takes n, n:m or a double-quoted name. A value that fails to parse as
            // numbers goes whole to getStringFromToken.
            index = value.split(":");
            try {
              int fc = Integer.parseInt(index[0]);
              if (fc == 0) {
                String message = "FrequencyTableSelector: the first column index shouldn't be zero";
                logger.warn(message);
                throw new TemplateParsingException(message);
              }
              builder.firstColumn(fc);
              if (index.length == 2) {
                int lc = Integer.parseInt(index[1]);
                if (lc == 0) {
                  String message =
                      "FrequencyTableSelector: the second column index shouldn't be zero";
                  logger.warn(message);
                  throw new TemplateParsingException(message);
                }
                builder.lastColumn(lc);
              } else {
                builder.lastColumn(Integer.parseInt(index[0]));
              }
            } catch (NumberFormatException e) {
              builder.namedColumn(getStringFromToken(value));
            }
            break;
          // Any other key, including a bare word that came back with an empty value, is rejected.
          default:
            String message =
                MessageFormat.format("FrequencyTableSelector with incorrect keyword: {0}", key);
            logger.warn(message);
            throw new TemplateParsingException(message);
        }
      }
    }
    return builder.build();
  }

  /**
   * Creates the selector for data fulfilling regular expressions.
   *
   * <p><b>Format:</b></p>
   * <pre>
   *   <b>$regExp(</b>selectLine <b>=</b> <i>integer</i>
   *   <b>,</b>numberOfLines <b>=</b> <i>integer</i>
   *   <b>,</b>checkLocation
   *   <b>,</b>keyword <b>=</b> "<i>string</i>"
   *   <b>,</b>fit
   *   <b>)</b>
   *   pattern<sub>1</sub>
   *   .
   *   .
   *   .
   *   pattern<sub>n</sub>
   *   </pre>
   * <ul>
   *   <li><i>pattern</i> - text expression.</li>
   *   <li><i>keyword</i> - a string that must be located before or after line (or block of lines)
   *   satisfying the regular expression.</li>
   *   <li>selectLine - creates the selector with the specified pattern (line) index.</li>
   *   <li>numberOfLines - set number of patterns (lines).</li>
   *   <li>checkLocation - set possibility to verify the locations of keywords.</li>
   *   <li>fit - enables the fitting mode with a single pattern.</li>
   * </ul>
   *
   * @param rect    a clipping area in which the selection is performed.
   * @param annoList  a list of regular expressions.
   * @param tokens    an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parseRegExpSelector(Rectangle rect,
      LinkedList<String> annoList, String[] tokens) throws TemplateParsingException {
    // numberOfLines and line set to -1 mean not given, and key starts empty.
    RegExpSelector.Builder builder = new RegExpSelector.Builder();
    int numberOfLines = -1;
    int line = -1;
    boolean check = false;
    String key = "";
    boolean fitMode = false;
    if (tokens.length != 1) {
      List<String> keywords = new ArrayList<>();
      for (String s : splitByComma(tokens[1])) {
        keywords.add(s.trim());
      }
      for (String keyword : keywords) {
        Pair<String, String> pair = parseStringKeyword(keyword,
            "RegExpSelector: parameter {0} is incorrect or must have a value",
            keyword.trim().equals("fit") || keyword.trim().equals("checkLocation"));
        String k = pair.getKey();
        String value = pair.getValue();
        switch (k) {
          case "selectLine":
            try {
              // selectLine is 1-based in the template and stored 0-based: selectLine=1 becomes 0,
              // while selectLine=0 becomes -1 and is rejected.
              line = Integer.parseInt(value) - 1;
              if (line < 0) {
                throw new TemplateParsingException(
                    "RegExpSelector: 'selectLine' value should be greater than zero.");
              }
            } catch (NumberFormatException e) {
              String message = "RegExpSelector: line index is incorrect";
              logger.warn(message);
              throw new TemplateParsingException(message);
            }
            break;
          case "numberOfLines":
            try {
              numberOfLines = Integer.parseInt(value);
              if (numberOfLines <= 0) {
                throw new TemplateParsingException(
                    "RegExpSelector: 'numberOfLines' value should be greater than zero.");
              }
            } catch (NumberFormatException e) {
              String message = "RegExpSelector: number of expressions is incorrect";
              logger.warn(message);
              throw new TemplateParsingException(message);
            }
            break;
          case "keyword":
            // The keyword must be double-quoted; only its content, without the quotes, is kept.
            key = getStringFromToken(value);
            break;
          case "checkLocation":
            check = true;
            break;
          case "fit":
            fitMode = true;
            break;
          default:
            String message = MessageFormat.format("RegExpSelector with incorrect keyword: {0}", k);
            logger.warn(message);
            throw new TemplateParsingException(message);
        }
      }
    }
    if (fitMode) {
      List<String> patterns = takeLines(annoList, 1);
      Selector selector =
          new RegExpSelector.Builder().checkLocation(false).selectLine(0).keyword(null)
          .bounds(rect).build(
          patterns);
      // An empty list means annoList had no line left for the pattern.
      if (patterns.isEmpty()) {
        throw new TemplateParsingException("RegExpSelector: there are no regular expressions.");
      }
      ((RegExpSelector) selector).setFitted(false);
      RegExpSelector originalSelector =
          builder.checkLocation(check).selectLine(line).keyword(key).bounds(rect).build(patterns);
      originalSelector.setFitted(true);
      ((RegExpSelector) selector).setOriginalSelector(originalSelector);
      return selector;
    }
    // Without numberOfLines, one pattern line is used.
    if (numberOfLines == -1) {
      numberOfLines = 1;
    }
    List<String> patternList = takeLines(annoList, numberOfLines);
    if (patternList.isEmpty()) {
      throw new TemplateParsingException("RegExpSelector: there are no regular expressions.");
    }
    // takeLines never returns more than asked, so a mismatch means the list ran out of lines.
    if (patternList.size() != numberOfLines) {
      throw new TemplateParsingException(
          MessageFormat.format(
              "RegExpSelector: there should be {0} regular expressions instead of {1}.",
              numberOfLines,
              patternList.size()));
    }
    // line is 0-based, so selectLine=3 with numberOfLines=2 gives 2 >= 2 and is rejected. Without
    // selectLine, line stays -1 and passes.
    if (line >= numberOfLines) {
      throw new TemplateParsingException(
          "RegExpSelector: 'selectLine' value shouldn't be more than 'numberOfLines' value.");
    }
    return builder.checkLocation(check).selectLine(line).keyword(key).bounds(rect).build(
        patternList);
  }

  /**
   * Creates the selector for a page or page range interval in a document.
   *
   * <p><b>Format:</b></p>
   * <pre>
   *   <b>$page</b>
   *   <b>$page(</b><i>integer</i><b>)</b>
   *   <b>$page(</b><i>integer</i> : <i>integer</i><b>)</b>
   *   </pre>
   *
   * @param tokens  an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parsePageSelector(String[] tokens) throws TemplateParsingException {
    // A page number or a page range is required.
    if (tokens.length == 1 || tokens[1].trim().isEmpty()) {
      String message = "PageSelector without first/last pages.";
      logger.warn(message);
      throw new TemplateParsingException(message);
    }
    // A single part is one page; two parts, as in 2:5, are a range from page 2 to page 5.
    String[] pages = StringUtil.split(tokens[1].trim(), ":", 2);
    if (pages.length == 1) {
      try {
        int page = Integer.parseInt(pages[0]);
        // Zero is rejected while negative numbers pass to PageSelector unchanged. The exception
        // thrown inside this try is not a NumberFormatException, so it escapes the catch.
        if (page == 0) {
          throw new TemplateParsingException("PageSelector: page number must be non-zero");
        }
        return new PageSelector(page);
      } catch (NumberFormatException e) {
        throw new TemplateParsingException(
            MessageFormat.format("PageSelector with incorrect number: {0}", pages[0])
        );
      }
    }
    // Both numbers are parsed before either is checked for zero, so 0:x reports the bad number x
    // rather than the zero.
    int firstPage;
    try {
      firstPage = Integer.parseInt(pages[0]);
    } catch (NumberFormatException e) {
      throw new TemplateParsingException(
          MessageFormat.format("PageSelector with incorrect number: {0}", pages[0])
      );
    }
    int lastPage;
    try {
      lastPage = Integer.parseInt(pages[1]);
    } catch (NumberFormatException e) {
      throw new TemplateParsingException(
          MessageFormat.format("PageSelector with incorrect number: {0}", pages[1])
      );
    }
    if (firstPage == 0) {
      throw new TemplateParsingException("PageSelector: the first range index must be non-zero");
    }
    if (lastPage == 0) {
      throw new TemplateParsingException("PageSelector: the second range index must be non-zero");
    }
    return new PageSelector(firstPage, lastPage);
  }

  /**
   * Creates the selector for images.
   *
   * <p><b>Format:</b></p>
   * <pre>
   *   <b>$image(</b>
   *   width <b>=</b> [minWidth <b>:</b>] maxWidth
   *   <b>,</b>height <b>=</b> [minHeight <b>:</b>] maxHeight
   *   <b>,</b>index <b>=</b> <i>integer</i><sub>min</sub>
   *   <b>[</b><b>:</b> <i>integer</i><sub>max</sub> <b>] </b>
   *   <b>)</b>
   *   </pre>
   * <ul>
   *   <li>width - image width (minimum and maximum values).</li>
   *   <li>height - image height (minimum and maximum values).</li>
   *   <li>index - number of image to parse.</li>
   * </ul>
   *
   * @param tokens  an array of keywords with properties of the selector.
   * @return a new selector.
   * @throws TemplateParsingException
   */
  private static Selector parseImageSelector(String[] tokens) throws TemplateParsingException {
    // With no parameter text a default ImageSelector is returned without going through the
    // builder.
    if (tokens.length == 1 || tokens[1].trim().isEmpty()) {
      return new ImageSelector();
    }
    ImageSelector.Builder builder = new ImageSelector.Builder();
    for (String keyword : splitByComma(tokens[1])) {
      Pair<String, String> pair = parseStringKeyword(keyword,
          "ImageSelector: parameter {0} is incorrect or must have a value");
      String key = pair.getKey();
      String value = pair.getValue();
      switch (key) {
        case "index":
          // index=3 selects image 3 only, and index=2:4 sets first image 2 and last image 4.
          String[] indexes = StringUtil.split(value.trim(), ":", 2);
          if (indexes.length == 1) {
            try {
              int image = Integer.parseInt(indexes[0]);
              builder.firstImage(image).lastImage(image);
            } catch (NumberFormatException e) {
              throw new TemplateParsingException(
                  MessageFormat.format("ImageSelector with incorrect number: {0}", indexes[0])
              );
            }
            break;
          }
          int firstImage;
          try {
            firstImage = Integer.parseInt(indexes[0]);
          } catch (NumberFormatException e) {
            throw new TemplateParsingException(
                MessageFormat.format("ImageSelector with incorrect number: {0}", indexes[0])
            );
          }
          int lastImage;
          try {
            lastImage = Integer.parseInt(indexes[1]);
          } catch (NumberFormatException e) {
            throw new TemplateParsingException(
                MessageFormat.format("ImageSelector with incorrect number: {0}", indexes[1])
            );
          }
          builder.firstImage(firstImage).lastImage(lastImage);
          break;
        case "width":
          // A size is an optional minus sign, digits and an optional run of letters as the unit:
          // 200pt, 200 and -5mm pass, while 2.5pt and "200 pt" fail. A single value sets both the
          // minimum and the maximum.
          String regex = "^-?\\d+[A-Za-z]*$";
          String[] values = StringUtil.split(value.trim(), ":", 2);
          if (values.length == 1) {
            if (values[0].matches(regex)) {
              builder.minWidth(values[0]).maxWidth(values[0]);
            } else {
              throw new TemplateParsingException(
                  "ImageSelector: width parameter should be like 200pt");
            }
          } else {
            // For min:max the minimum is checked and stored before the maximum is checked.
            if (values[0].matches(regex)) {
              builder.minWidth(values[0]);
              if (values[1].matches(regex)) {
                builder.maxWidth(values[1]);
              } else {
                throw new TemplateParsingException(
                    "ImageSelector: max width parameter should be like 200pt");
              }
            } else {
              throw new TemplateParsingException(
                  "ImageSelector: min width parameter should be like 200pt");
            }
          }
          break;
        case "height":
          // Same size rule as width, applied to the minimum and maximum height.
          regex = "^-?\\d+[A-Za-z]*$";
          values = StringUtil.split(value.trim(), ":", 2);
          if (values.length == 1) {
            if (values[0].matches(regex)) {
              builder.minHeight(values[0]).maxHeight(values[0]);
            } else {
              throw new TemplateParsingException(
                  "ImageSelector: height parameter should be like 200pt");
            }
          } else {
            if (values[0].matches(regex)) {
              builder.minHeight(values[0]);
              if (values[1].matches(regex)) {
                builder.maxHeight(values[1]);
              } else {
                throw new TemplateParsingException(
                    "ImageSelector: max height parameter should be like 200pt");
              }
            } else {
              throw new TemplateParsingException(
                  "ImageSelector: min height parameter should be like 200pt");
            }
          }
          break;
        // Unknown keys, and bare words that parseStringKeyword returns with an empty value, are
        // ignored here instead of being rejected as in the other parsers.
        default:
      }
    }
    return builder.build();
  }

  /**
   * A method creates a list of regular expressions.
   *
   * @param annoList  a list of regular expressions.
   * @param n         a number of regular expressions needed to be created.
   * @return a list of regular expressions.
   */
  private static List<String> takeLines(LinkedList<String> annoList, int n) {
    // annoList is the caller's list and is consumed from the front: each line taken is trimmed,
    // added and removed, so selectors parsed one after another read consecutive lines. Once the
    // list is empty, the remaining iterations add nothing. With n=3 and two lines left, two are
    // returned and the list ends empty; an n of zero or less returns an empty list and removes
    // nothing.
    List<String> patternList = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      if (annoList.size() > 0) {
        patternList.add(annoList.getFirst().trim());
        annoList.removeFirst();
      }
    }
    return patternList;
  }

  /**
   * A method splits a string by commas.
   *
   * @param s a string to split.
   * @return an array of strings.
   */
  private static String[] splitByComma(String s) {
    // The lookahead accepts a comma only when an even number of double quotes follows it to the
    // end of the text, that is, when the comma lies outside any quoted string. So named="a,
    // b",lineSpacing=x splits into two parts, not three.
    return StringUtil.split(s, ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
  }

  /**
   * A method gets substring from the "substring" without double quotes at the ends.
   *
   * @param token a substring.
   * @return a substring without double quotes at the ends.
   * @throws TemplateParsingException
   */
  private static String getStringFromToken(String token) throws TemplateParsingException {
    // One leading and one trailing quote are removed and inner quotes stay: "abc" gives abc and ""
    // gives an empty string. The token is not trimmed first, so a leading space makes it fail.
    if ((token.startsWith("\"")) && (token.endsWith("\""))) {
      return token.substring(1, token.length() - 1);
    }
    throw new TemplateParsingException("String literal must be surrounded by double quotes.");
  }

  /**
   * Splits one parameter into a key and a value with the shared matcher. When no key=value is
   * found, additCondition decides what happens. If it is true, the whole keyword comes back as the
   * key with an empty value, and the caller's switch accepts it (fit, a bare index) or rejects it.
   * If it is false, the caller's message is logged and thrown, with the keyword filled into {0}.
   */
  private static Pair<String, String> parseStringKeyword(
      String keyword, String message, boolean additCondition)
      throws TemplateParsingException {
    reMatcherForKeyword.setStringForMatch(keyword);
    if (!reMatcherForKeyword.find()) {
      if (additCondition) {
        return new Pair<>(keyword, "");
      } else {
        String mess = MessageFormat.format(message, keyword);
        logger.warn(mess);
        throw new TemplateParsingException(mess);
      }
    }

    // Both groups are trimmed, so "a=  b " gives the key a and the value b.
    String key = reMatcherForKeyword.group(1).trim();
    String value = reMatcherForKeyword.group(2).trim();
    return new Pair<>(key, value);
  }

  /**
   * The lenient form: every part without '=' comes back as its own key with an empty value,
   * leaving acceptance to the caller's switch.
   */
  private static Pair<String, String> parseStringKeyword(String keyword, String message)
      throws TemplateParsingException {
    return parseStringKeyword(keyword, message, true);
  }
}
