/*
 * Exposes REST endpoints under "base" that pass chat questions and maintenance jobs to a
 * BaseRepository. Four question endpoints each take a JSON ClienteConsumo and copy its question,
 * descripcion, identificador and usuario fields into a different BaseRepository query method. Each
 * wraps the returned text in a RespuestaRobot. Other endpoints trigger embedding and token-count
 * generation, return a token total between two dates, or pass through an image-description
 * response. Three more return fixed greetings.
 */
package ec.tws2.base.back.lhia.controller;

import ec.tws2.base.back.lhia.data.ClienteConsumo;
import ec.tws2.base.back.lhia.data.RespuestaRobot;
import ec.tws2.base.back.lhia.service.BaseRepository;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("base")
public class ProductController {
	
	/**
	 * Injected by field; every endpoint except the greetings delegates to this single instance.
	 */
	@Autowired
	BaseRepository baseRepository;
	
	/**
	 * The three greeting endpoints have no method-level security annotation here and only return
	 * constant text.
	 */
	@GetMapping("/anonimo")
	public String saludoAnonimo(){
		return "Hola anonimo";
	}
	
	@GetMapping("/admin")
	public String saludoAdmin(){
		return "Hola admin";
	}
	
	@GetMapping("/user")
	public String saludoUser(){
		return "Hola user";
	}


	@PostMapping(value = "/questionV2", consumes = "application/json")
	@CrossOrigin
	@PreAuthorize("hasRole('user')")
	public RespuestaRobot getProduct(@RequestBody ClienteConsumo cliente){
		RespuestaRobot robot = new RespuestaRobot();
		// The four ClienteConsumo fields are passed in this fixed order, and the repository's
		// string becomes the respuesta field of the response.
		String respuestaBot= baseRepository.preguntaMilvus(cliente.getQuestion(), cliente.getDescripcion(), cliente.getIdentificador(), cliente.getUsuario());
		robot.setRespuesta(respuestaBot);
		return robot;
	}
	/**
	 * Same flow as getProduct, differing only in the repository method called; the next two
	 * endpoints follow the same pattern.
	 */
	@PostMapping(value = "/questionV3DanecVentas", consumes = "application/json")
	@CrossOrigin
	@PreAuthorize("hasRole('user')")
	public RespuestaRobot getProductVentaDanec(@RequestBody ClienteConsumo cliente){
		RespuestaRobot robot = new RespuestaRobot();
		String respuestaBot= baseRepository.preguntaMilvusVentasDanec(cliente.getQuestion(), cliente.getDescripcion(), cliente.getIdentificador(), cliente.getUsuario());
		robot.setRespuesta(respuestaBot);
		return robot;
	}
	@PostMapping(value = "/questionV3VCisne", consumes = "application/json")
	@CrossOrigin
	@PreAuthorize("hasRole('user')")
	public RespuestaRobot getProductVCisne(@RequestBody ClienteConsumo cliente){
		RespuestaRobot robot = new RespuestaRobot();
		String respuestaBot= baseRepository.preguntaMilvusVCisne(cliente.getQuestion(), cliente.getDescripcion(), cliente.getIdentificador(), cliente.getUsuario());
		robot.setRespuesta(respuestaBot);
		return robot;
	}

	@PostMapping(value = "/questionV3Academico", consumes = "application/json")
	@CrossOrigin
	@PreAuthorize("hasRole('user')")
	public RespuestaRobot getProductAcademico(@RequestBody ClienteConsumo cliente){
		RespuestaRobot robot = new RespuestaRobot();
		String respuestaBot= baseRepository.preguntaMilvusAcademico(cliente.getQuestion(), cliente.getDescripcion(), cliente.getIdentificador(), cliente.getUsuario());
		robot.setRespuesta(respuestaBot);
		return robot;
	}



	@GetMapping("/generaEmb")
	@CrossOrigin
	public void generaEmb(){
		baseRepository.generateEmbeddingsForProducts();
	}

	@GetMapping("/generaNumTokens")
	@CrossOrigin
	public void generaNumTokens(){
		baseRepository.generateNumTokens();
	}

	@PostMapping(value = "/lista/conversacion/tokens", produces = {"application/json"})
	public int obtenerTokens(@RequestParam Date fecha1, Date fecha2){
		// Both dates go to the repository unchanged, and its int count is written as the JSON
		// body.
		return baseRepository.obtenerTokens(fecha1,fecha2);
	}

	@PostMapping(value = "/lista/imagen", produces = {"application/json"})
	public ResponseEntity<?> obtenerDescripcionImagen(){
		// The repository builds the whole ResponseEntity, so status, headers and body all come
		// from there.
		return baseRepository.respuestaImagen();
	}

}
