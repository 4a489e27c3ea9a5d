/*
 * Converts a list of document-structure groups of one kind (tables, table cells, lines,
 * paragraphs, bunches or sentences) into a list of another kind. Each public to-method picks its
 * route from the runtime type of the first element only. It then either flattens downward by
 * reading children (table to rows to cells to content, paragraph to lines to sentences to bunches)
 * or rebuilds upward by handing sentences or bunches to LinesFinder or ParagraphFinder. The
 * private helpers are single conversion steps that the public methods chain together, and nothing
 * is kept between calls.
 */
package com.talsarix.pdf2data.util;

import com.talsarix.pdf2data.detector.LinesFinder;
import com.talsarix.pdf2data.detector.ParagraphFinder;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.text.TPILine;
import com.talsarix.pdf2data.structure.text.TPIParagraph;
import com.talsarix.pdf2data.structure.text.TPIRow;
import com.talsarix.pdf2data.structure.text.TPISentence;
import com.talsarix.pdf2data.structure.text.TPITable;
import com.talsarix.pdf2data.structure.text.TPITableCell;

import java.util.ArrayList;
import java.util.List;

public class StructTransformer {
    /**
     * Returns bunches. A null input gives a new empty list, while an empty input is returned as
     * the same list object. Every element is assumed to share the first element's type, and any
     * other element makes its cast throw ClassCastException. A first element of none of the listed
     * types yields an empty list.
     */
    public static List<TPIGroup> toBunches(List<TPIGroup> groupList) { // делает из любого списка TPIGroup список PIBunch
        if (groupList == null) {
            return new ArrayList<>();
        }

        if (groupList.isEmpty()) {
            return groupList;
        }

        // Tables are flattened to their cells and the method recurses, so the cell branch below
        // does the rest; for example, two tables of 2 rows by 3 cells give one list of 12 cells.
        if (groupList.get(0) instanceof TPITable) {
            List<TPIGroup> tableCells = new ArrayList<>();
            for (TPIGroup group : groupList) { //получаем из таблицы ячейки
                for (TPIRow row : ((TPITable) group).getRows()) {
                    tableCells.addAll(row.getCells());
                }
            }
            return StructTransformer.toBunches(tableCells); //отправляем работать выше лежащему case
        } else if (groupList.get(0) instanceof TPITableCell) {
            List<TPIGroup> sentenceList = new ArrayList<>();
            for (TPIGroup group : groupList) {
                List<TPIGroup> content = ((TPITableCell) group).getContent();
                // Cells with null content add nothing instead of failing inside addAll, and the
                // content of the remaining cells is then treated as sentences.
                if (content != null) {
                    sentenceList.addAll(content);
                }
            }
            return sentencesToBunches(sentenceList);
        } else if (groupList.get(0) instanceof TPILine) {
            return linesToBunches(groupList);
        } else if (groupList.get(0) instanceof TPIParagraph) {
            return paragraphsToBunches(groupList);
        } else if (groupList.get(0) instanceof PIBunch) {
            // The input is already bunches, so a shallow copy is returned and the caller can
            // change the result without touching the argument.
            return new ArrayList<>(groupList);
        } else if (groupList.get(0) instanceof TPISentence) {
            return sentencesToBunches(groupList);
        }
        return new ArrayList<>();
    }

    /**
     * Uses the same dispatch as toBunches but ends at sentences, and table cell content is taken
     * as the sentences without any further grouping.
     */
    public static List<TPIGroup> toSentences(List<TPIGroup> groupList) { // делает из любого списка TPIGroup список TPISentence
        if (groupList == null) {
            return new ArrayList<>();
        }

        if (groupList.isEmpty()) {
            return groupList;
        }

        if (groupList.get(0) instanceof TPITable) {
            List<TPIGroup> sentenceList = new ArrayList<>();
            for (TPIGroup group : groupList) {
                for (TPIRow tpiRow : ((TPITable) group).getRows()) {
                    List<TPITableCell> tpiTableCells = tpiRow.getCells();
                    for (TPITableCell tpiTableCell : tpiTableCells) {
                        List<TPIGroup> content = tpiTableCell.getContent();
                        // Cells with null content are skipped, as in toBunches.
                        if (content != null) {
                            sentenceList.addAll(content);
                        }
                    }
                }
            }
            return sentenceList;
        } else if (groupList.get(0) instanceof TPITableCell) {
            List<TPIGroup> sentenceList = new ArrayList<>();
            for (TPIGroup group : groupList) {
                if (((TPITableCell) group).getContent() != null) {
                    sentenceList.addAll(((TPITableCell) group).getContent());
                }
            }

            return sentenceList;
        } else if (groupList.get(0) instanceof TPILine) {
            return linesToSentences(groupList);
        } else if (groupList.get(0) instanceof TPIParagraph) {
            return linesToSentences(paragraphsToLines(groupList)); //отправляем такой список parag которые -> lines
        } else if (groupList.get(0) instanceof PIBunch) {
            // This is the only branch here that regroups rather than flattens, because LinesFinder
            // decides how the bunches form sentences.
            return bunchesToSentences(groupList);
        } else if (groupList.get(0) instanceof TPISentence) {
            return new ArrayList<>(groupList);
        }

        return new ArrayList<>();
    }

    /**
     * Lines come either from flattening paragraphs or from LinesFinder grouping sentences. Bunches
     * go to sentences and then to lines, so two finder passes run in turn.
     */
    public static List<TPIGroup> toLines(List<TPIGroup> groupList) { // делает из любого списка TPIGroup список TPILine
        if (groupList == null) {
            return new ArrayList<>();
        }

        if (groupList.isEmpty()) {
            return groupList;
        }

        // Uses the same table-to-cells recursion as toBunches, after which the cell branch sends
        // the cell content through LinesFinder.
        if (groupList.get(0) instanceof TPITable) {
            List<TPIGroup> tableCells = new ArrayList<>();
            for (TPIGroup group : groupList) {
                for (TPIRow row : ((TPITable) group).getRows()) {

                    tableCells.addAll(row.getCells());
                }
            }
            return StructTransformer.toLines(tableCells); //отправляем работать выше лежащему case
        } else if (groupList.get(0) instanceof TPITableCell) {
            List<TPIGroup> sentenceList = new ArrayList<>();
            for (TPIGroup group : groupList) {
                if (((TPITableCell) group).getContent() != null) {
                    sentenceList.addAll(((TPITableCell) group).getContent());
                }
            }
            return sentencesToLines(sentenceList);
        } else if (groupList.get(0) instanceof TPIParagraph) {
            return paragraphsToLines(groupList);
        } else if (groupList.get(0) instanceof TPILine) {
            return new ArrayList<>(groupList);
        } else if (groupList.get(0) instanceof TPISentence) {
            return sentencesToLines(groupList);
        } else if (groupList.get(0) instanceof PIBunch) {
            return bunchesToLines(groupList);
        }

        return new ArrayList<>();
    }

    /**
     * An empty input or a paragraph input is returned as the same list object rather than a copy,
     * so changes to the result also appear in the argument.
     */
    public static List<TPIGroup> toParagraphs(List<TPIGroup> groupList) { // делает из любого списка TPIGroup список TPIParagraph
        if (groupList.isEmpty()) {
            return groupList;
        }

        // Here tables are flattened straight to cell content instead of recursing, and that
        // content goes to ParagraphFinder as sentences.
        if (groupList.get(0) instanceof TPITable) {
            List<TPIGroup> sentenceList = new ArrayList<>();
            for (TPIGroup group : groupList) {
                for (TPIRow tpiRow : ((TPITable) group).getRows()) {
                    List<TPITableCell> tpiTableCells = tpiRow.getCells();
                    for (TPITableCell tpiTableCell : tpiTableCells) {
                        List<TPIGroup> content = tpiTableCell.getContent();
                        if (content != null) {
                            sentenceList.addAll(content);
                        }
                    }
                }
            }
            return sentencesToParagraphs(sentenceList);
        } else if (groupList.get(0) instanceof TPITableCell) {
            List<TPIGroup> sentenceList = new ArrayList<>();
            for (TPIGroup group : groupList) {
                if (((TPITableCell) group).getContent() != null) {
                    sentenceList.addAll(((TPITableCell) group).getContent());
                }
            }
            return sentencesToParagraphs(sentenceList);
        } else if (groupList.get(0) instanceof TPILine) {
            return linesToParagraphs(groupList);
        } else if (groupList.get(0) instanceof TPIParagraph) {
            return groupList;
        } else if (groupList.get(0) instanceof PIBunch) {
            // Bunches go to ParagraphFinder.getParagraph directly, not through lines or sentences
            // first.
            return bunchesToParagraphs(groupList);
        } else if (groupList.get(0) instanceof TPISentence) {
            return sentencesToParagraphs(groupList);
        }

        return new ArrayList<>();
    }

    //вспомогательные методы

    // Из List<TPIGroup> lines получаем List<TPIGroup> sent (статический метод):

    private static List<TPIGroup> linesToSentences(List<TPIGroup> groupList) {
        // Each line's getSet holds its sentences, which are appended line by line, so the result
        // keeps the order in which the lines were given.
        List<TPIGroup> sentList = new ArrayList<>();
        for (TPIGroup line : groupList) {
            sentList.addAll(((TPILine) line).getSet());
        }
        return sentList;
    }

    // Из List<TPIGroup> bunches получаем List<TPIGroup> sent (статический метод):
    private static List<TPIGroup> bunchesToSentences(List<TPIGroup> groupList) {
        // Builds a List<PIBunch> for LinesFinder.getSentences. Each cast throws if the list
        // contains an element that is not a bunch.
        List<PIBunch> bunchList = new ArrayList<>();
        for (TPIGroup group : groupList) {
            PIBunch bunch = (PIBunch) group;
            bunchList.add(bunch);
        }
        return new LinesFinder().getSentences(bunchList);
    }

    // Из List<TPIGroup> paragraph получаем List<TPIGroup> lines (статический метод):
    private static List<TPIGroup> paragraphsToLines(List<TPIGroup> groupList) {
        List<TPIGroup> lineList = new ArrayList<>();
        for (TPIGroup group : groupList) {
            // The paragraph's own line list is read but never modified.
            lineList.addAll(((TPIParagraph) group).getLineList());
        }

        return lineList;
    }

    // из List<TPIGroup> sent получаем List<TPIGroup> paragraph (статические методы)
    private static List<TPIGroup> sentencesToParagraphs(List<TPIGroup> groupList) {
        return new ParagraphFinder().getParagraphsFromSentences(groupList);
    }

    // Из List<TPIGroup> lines получаем List<TPIGroup> parag (статический методы):
    private static List<TPIGroup> linesToParagraphs(List<TPIGroup> groupList) {
        // Lines are not given to ParagraphFinder as lines; they are first broken back into their
        // sentences.
        return new ParagraphFinder().getParagraphsFromSentences(linesToSentences(groupList));
    }

    // Из List<TPIGroup> bunches получаем List<TPIGroup> parag (статический методы):
    private static List<TPIGroup> bunchesToParagraphs(List<TPIGroup> groupList) {
        List<PIBunch> bunchList = new ArrayList<>();
        for (TPIGroup group : groupList) {
            PIBunch bunch = (PIBunch) group;
            bunchList.add(bunch);
        }
        return new ParagraphFinder().getParagraph(bunchList);
    }

    // Из List<TPIGroup> line получаем List<TPIGroup> bunch (статический метод):
    private static List<TPIGroup> linesToBunches(List<TPIGroup> groupList) {
        List<TPIGroup> bunchList = new ArrayList<>();
        for (TPIGroup line : groupList) {
            // For example, two lines of three sentences with two bunches each give 12 bunches,
            // ordered by line and then by sentence.
            for (TPISentence sentence : ((TPILine) line).getSet()) {
                bunchList.addAll(sentence.getBunchList());
            }
        }
        return bunchList;
    }

    // Из List<TPIGroup> parag получаем List<TPIGroup> bunch (статический метод):
    private static List<TPIGroup> paragraphsToBunches(List<TPIGroup> groupList) {
        List<TPIGroup> bunchList = new ArrayList<>();
        for (TPIGroup paragraph : groupList) {
            bunchList.addAll(linesToBunches(new ArrayList<>(((TPIParagraph) paragraph).getLineList())));
        }
        return bunchList;
    }

    //Из List<TPIGroup> bunch получаем List<TPIGroup> lines (статический метод):
    private static List<TPIGroup> bunchesToLines(List<TPIGroup> groupList) {
        // Runs two finder passes, bunches to sentences and then sentences to lines, and the outer
        // copy returns a fresh list.
        return new ArrayList<>(new LinesFinder().getLineList(bunchesToSentences(groupList)));
    }

    // из List<TPIGroup> sent получаем List<TPIGroup> lines (статические методы)
    private static List<TPIGroup> sentencesToLines(List<TPIGroup> groupList) {
        return new LinesFinder().getLineList(groupList);
    }

    // Из List<TPIGroup> sent получаем List<TPIGroup> bunch (статический метод):
    private static List<TPIGroup> sentencesToBunches(List<TPIGroup> groupList) {
        List<TPIGroup> bunchList = new ArrayList<>();
        for (TPIGroup tpiSentence : groupList) {
            // Each element must be a TPISentence, otherwise the cast throws, and its bunches are
            // appended in order.
            bunchList.addAll(((TPISentence) tpiSentence).getBunchList());
        }
        return bunchList;
    }
}
