package com.melretor.is.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Runtime configuration of the example application over HTTP: the stored caption and colour of
 * the Name field (RTCP_PanelFields), then the labels of another language (RTCU_PanelFields).
 */
class RTCTest extends WebAppBase
{
  static boolean has(String xml, String re)
  {
    return Pattern.compile(re).matcher(xml).find();
  }

  @Test
  void storedChangesThenAnotherLanguage() throws Exception
  {
    get("");
    // As the first RD3 request after the page, it returns the whole form with captions and
    // colours.
    String x = rd3("");
    assertTrue(has(x, "<fld [^>]*frc=\"#ff0000\"[^>]*hdr=\"Product\" id=\"fld:1:1:1\""), x);
    assertTrue(has(x, "hdr=\"Price\" id=\"fld:2:1:1\""), x);
    get("?CMD=LANG&LANG=ITA");
    x = rd3("");
    assertTrue(has(x, "hdr=\"Prodotto\" id=\"fld:1:1:1\"") && has(x, "hdr=\"Prezzo\" id=\"fld:2:1:1\"")
        && has(x, "hdr=\"Giacenza\" id=\"fld:3:1:1\""), x);
  }
}
